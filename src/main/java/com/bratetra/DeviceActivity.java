/*
 * Device screen for a device reached by the IP given in the "ip" extra. It offers three buttons:
 * play, join Wi-Fi and change the device's network. The IP is also stored in the static
 * Const.Direct_IP. On every resume it broadcasts the Home finish action, which closes any
 * BaseHomeActivity such as HomeActivity. Because it extends BaseDirectActivity, it is closed in
 * turn when HomeActivity resumes.
 */
package com.bratetra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.bratetra.direct.JoinWifiActivity;
import com.bratetra.direct.ModifyDevWifiActivity;
import com.util.BroadCastUtil;
import com.util.Const;
import com.util.StatusBarUtils;

public class DeviceActivity extends BaseDirectActivity {

    private String m_ip;

    private Button mbtDirectPlay;
    private Button mbtJoinWifi;
    private Button mbtSetNet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The super call registers the Direct finish receiver.
        super.onCreate(savedInstanceState);
        StatusBarUtils.with(this).init();
        setContentView(R.layout.activity_device);
        // This must run before setListener, because the play click reads m_ip.
        getData();
        setView();
        setListener();
    }

    private void setView() {
        mbtDirectPlay = findViewById(R.id.bt_direct_play);
        mbtJoinWifi = findViewById(R.id.bt_join_wifi);
        mbtSetNet = findViewById(R.id.bt_set_net);
    }

    private void setListener() {
        mbtDirectPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(DeviceActivity.this, PlayActivity.class);
                // This uses the same "ip" key this screen was started with. The value is null if
                // that extra was absent.
                intent.putExtra("ip",m_ip);
                startActivity(intent);
            }
        });

        mbtJoinWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extra is passed. Here the IP is only available through Const.Direct_IP.
                Intent intent=new Intent(DeviceActivity.this, JoinWifiActivity.class);
                startActivity(intent);
            }
        });

        mbtSetNet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceActivity.this, ModifyDevWifiActivity.class);
                startActivity(intent);
            }
        });
    }

    private void getData() {
        // A missing extra gives null, and that null still overwrites Const.Direct_IP.
        m_ip = getIntent().getStringExtra("ip");
        Const.Direct_IP=m_ip;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("TAG", "DeviceActivity onresume  and start to close home");
        // This also runs when coming back from PlayActivity or the Wi-Fi screens, not only on
        // first start.
        BroadCastUtil.sendFinishActivityBroadcast(this, Const.RECEIVER_ACTION_FINISH_Home);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("TAG", "DeviceActivity onPause");
    }
}
