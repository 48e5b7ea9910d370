/*
 * Login screen whose button hides itself, reads the Wi-Fi info and checks the active network
 * before moving on. A toast appears when there is no active network or it is not connected.
 * Otherwise it logs the network subtype. In every case it then opens PlayActivity and closes
 * itself.
 */
package com.bratetra;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.util.NetworkUtil;
import com.util.StatusBarUtils;

public class LoginActivity extends AppCompatActivity {

    private Button mbtLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.with(this).init();
        setContentView(R.layout.activity_login);

        mbtLogin = findViewById(R.id.bt_login);
        mbtLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // INVISIBLE keeps the button's space in the layout. It is not shown again because
                // this screen always finishes.
                mbtLogin.setVisibility(View.INVISIBLE);
                NetworkUtil.getWifiInfo(v.getContext());

                NetworkInfo info = NetworkUtil.getActiveNetwork(v.getContext());
                // A null result means there is no active network.
                if (info == null) {
                    Toast.makeText(LoginActivity.this,"网络连接不可用",Toast.LENGTH_SHORT).show();
                } else {
                    // A disconnected network only shows a toast, and the flow continues.
                    if (!info.isConnected())
                        Toast.makeText(LoginActivity.this,"网络连接不可用 无信号",Toast.LENGTH_SHORT).show();
                    Log.i("TAG", "type=" + info.getSubtype() + " : name:" + info.getSubtypeName());
                }
                // This is reached on every path, so the network state only affects the toasts and
                // the log.
                goNextPager();
            }
        });
    }

    private void goNextPager() {
        startActivity(new Intent(this,PlayActivity.class));
        // Finishing means that pressing Back on PlayActivity does not return to login.
        finish();
    }

    private void startPlay() {

    }
}
