/*
 * Lets the user enter a new SSID and a password (typed twice) for the device's access point, sends
 * them to the device at Const.Direct_IP, then tries to join the new network from the phone.
 * onCreate binds the views and prefills the SSID from Const.Current_SSID. It also asks for
 * location permission and, if no SSID is known yet, queries the device on a background thread.
 * Worker threads never touch views; they post codes to handler, which runs on the main thread: 0
 * opens SearchActivity, 1 reports failure and Const.GETSSID_SUCC refreshes the field.
 * onRequestPermissionsResult and the GETSSID_SUCC message both write the SSID field, so whichever
 * runs last decides what it shows.
 */
package com.bratetra.direct;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.biz.DeviceInterface;
import com.bratetra.BaseDirectActivity;
import com.bratetra.R;
import com.bratetra.SearchActivity;
import com.util.Const;
import com.util.NetworkUtil;
import com.util.StatusBarUtils;
import com.util.WifiUtils;

public class ModifyDevWifiActivity extends BaseDirectActivity {

    /**
     * The password is typed twice, and confirm refuses to send it unless both fields match
     * exactly.
     */
    private EditText editSsid, editPsw1, editPsw2;
    private ImageButton btBack;
    private Button btCancel;
    private Button btConfirm;
    /**
     * Overlay shown while a change is in progress; only handler codes 0 and 1 hide it again, and
     * iv_circle spins inside it.
     */
    private RelativeLayout rlhide;
    private ImageView iv_circle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.with(this).init();
        setContentView(R.layout.activity_modify_dev_wifi);
        editSsid = findViewById(R.id.edit_wifi_ssid);
        editPsw1 = findViewById(R.id.edit_psw_1);
        editPsw2 = findViewById(R.id.edit_psw_2);
        btBack = findViewById(R.id.bt_back);
        btCancel = findViewById(R.id.bt_cancel);
        btConfirm = findViewById(R.id.bt_confirm);
        rlhide = findViewById(R.id.rl_hide);
        iv_circle = findViewById(R.id.iv_circle);
        // Const.Current_SSID is shared state and may be empty, in which case the branch below
        // tries to fetch it from the device.
        editSsid.setText(Const.Current_SSID);
        // The phone's own Wi-Fi name needs the location permission; the answer arrives in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);

        // No SSID known yet: query the device and refresh the field afterwards
        if (Const.Current_SSID.equals("")) {
            Toast.makeText(this, "SSID is null "+ Const.Direct_IP+" "+ Const.AP_WIFI_NAME, Toast.LENGTH_SHORT).show();
            // The device queries run off the UI thread. The field only picks up the result through
            // message Const.GETSSID_SUCC, which rereads Const.Current_SSID on the main thread.
            new Thread() {
                @Override
                public void run() {
                   // Const.AP_WIFI_NAME is read again when getWifiMode is called, so whatever
                   // getIFIInfo leaves in it is what getWifiMode receives.
                   if(Const.AP_WIFI_NAME.equals("")){
                       DeviceInterface.getIFIInfo(Const.Direct_IP);
                   }
                    DeviceInterface.getWifiMode(Const.Direct_IP, Const.AP_WIFI_NAME);
                    // Sent whether or not the queries succeeded; if Const.Current_SSID is still
                    // empty, the field just stays empty.
                    handler.sendEmptyMessage(Const.GETSSID_SUCC);
                }
            }.start();
        }

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String ssid = editSsid.getText().toString();
                final String psw1 = editPsw1.getText().toString();
                String psw2 = editPsw2.getText().toString();
                // Checks run in order: any empty field stops first, then a mismatch, e.g. "abc"
                // and "abd" pass the first check and stop at the second.
                if (ssid.equals("") || psw1.equals("") || psw2.equals("")) {
                    Toast.makeText(ModifyDevWifiActivity.this, R.string.tips_param_can_not_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!psw1.equals(psw2)) {
                    Toast.makeText(ModifyDevWifiActivity.this, R.string.tips_psw_not_same, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The overlay goes up before the thread starts and stays until the thread posts 0
                // or 1.
                rlhide.setVisibility(View.VISIBLE);
                //旋转动画
                Animation refreshingAnimation = AnimationUtils.loadAnimation(ModifyDevWifiActivity.this,
                        R.anim.rotate_anim);
                refreshingAnimation.setInterpolator(new LinearInterpolator());
                iv_circle.startAnimation(refreshingAnimation);

                // Runs off the UI thread because the device call and the multi-second sleeps would
                // otherwise freeze the screen.
                new Thread() {
                    @Override
                    public void run() {
                        long sleep = 4000L;
                        // Only 0 counts as accepted by the device; any other value takes the else
                        // branch and ends in failure code 1.
                        int res = DeviceInterface.setAPWifi(ssid, psw1, Const.Direct_IP);
                        if (res == 0) {
                            try {
                                // Gives the device 4 s before the phone tries to join the network
                                // under its new settings.
                                sleep(sleep);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            String current_ssid = "";
                            // Up to 5 join attempts, each followed by a 4 s wait. The worst case
                            // is about 4 + 5 × (4 + 10) = 74 s of sleeping when every attempt
                            // connects but the gateway stays 0.0.0.0.
                            int count = 5;
                            boolean isConnect = false;
                            while (count > 0) {
                                count -= 1;
                                // Wi-Fi is switched on again before every attempt, in case it was
                                // off or got turned off meanwhile.
                                WifiUtils wifiUtils = WifiUtils.getInstance(ModifyDevWifiActivity.this);
                                wifiUtils.openWifi();
                                isConnect = wifiUtils.connectWifiPws(ssid, psw1);     //通过ssid和password连接WIFI
                                try {
                                    sleep(sleep);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // A failed join posts code 888, which the handler ignores, and
                                // moves on to the next attempt.
                                if (!isConnect) {
                                    ToastMessage msgStr = new ToastMessage();
                                    msgStr.text = "change wifi failed";
                                    Message message = new Message();
                                    message.what = 888;
                                    message.obj = msgStr;
                                    handler.sendMessage(message);
                                    continue;    //如果wifi没有连接上，则重新连接
                                }
                                WifiInfo wifiInfo = NetworkUtil.getWifiInfo(ModifyDevWifiActivity.this);
                                // connectWifiPws can report success while the supplicant is still
                                // DISCONNECTED; that also counts as a failed attempt.
                                if (wifiInfo.getSupplicantState() == SupplicantState.DISCONNECTED) {
                                    ToastMessage msgStr = new ToastMessage();
                                    msgStr.text = "wifi DISCONNECTED";
                                    Message message = new Message();
                                    message.what = 888;
                                    message.obj = msgStr;
                                    handler.sendMessage(message);
                                    continue;
                                }
                                // getSSID returns the name wrapped in double quotes, so they are
                                // stripped before comparing with the typed ssid.
                                current_ssid = wifiInfo.getSSID().replaceAll("\"", "");
                                Log.i("TAG", "current ssid is " + current_ssid);
                                // Polls the gateway up to 5 times, 2 s apart, because the link can
                                // be up before DHCP has assigned addresses.
                                int index = 5;     //状态处于连接状态，但是没有获取到路由IP，
                                while (index > 0) {
                                    index -= 1;
                                    DhcpInfo dhcpinfo = NetworkUtil.getDhcpInfo(ModifyDevWifiActivity.this);
                                    String routeIp = Formatter.formatIpAddress(dhcpinfo.gateway);
                                    Log.i("TAG", "ModifyDev wifi is connect  routeIp is " + routeIp);
                                    ToastMessage msgStr = new ToastMessage();
                                    msgStr.text = "wifi is connect  routeIp is " + routeIp;
                                    Message message = new Message();
                                    message.what = 888;
                                    message.obj = msgStr;
                                    handler.sendMessage(message);
                                    if (routeIp.equals("0.0.0.0")) {
                                        try {
                                            sleep(2000L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                    // Any non-zero gateway counts as success here, even if
                                    // current_ssid differs from the requested ssid.
                                    handler.sendEmptyMessage(0);
                                    return;
                                }
                                // Reached only after all five polls saw 0.0.0.0. The attempt still
                                // succeeds if the phone is on the requested SSID; otherwise the
                                // outer loop tries again.
                                if (current_ssid.equals(ssid)) {
                                    handler.sendEmptyMessage(0);
                                    return;
                                }
                            }
                            // All five attempts used up without success.
                            handler.sendEmptyMessage(1);
                        } else {
                            // The device rejected the settings, so no reconnection is tried; the
                            // 888 message is ignored and code 1 shows the failure toast.
                            ToastMessage msgStr = new ToastMessage();
                            msgStr.text = "set wifi failed maybe param wrong";
                            Message message = new Message();
                            message.what = 888;
                            message.obj = msgStr;
                            handler.sendMessage(message);
                            handler.sendEmptyMessage(1);
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * The handler is created with the activity, so messages are handled on the main thread.
     * Const.GETSSID_SUCC refreshes the SSID field. 0 opens SearchActivity and finishes. 1 hides the overlay
     * and shows a failure toast. Other codes, including 888, fall through with no action.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Const.GETSSID_SUCC:
                    editSsid.setText(Const.Current_SSID);
                    break;
                case 0:
                    iv_circle.clearAnimation();
                    rlhide.setVisibility(View.GONE);
                    // On success this screen closes after opening SearchActivity, so Back does not
                    // return to the form.
                    Intent intent = new Intent(ModifyDevWifiActivity.this, SearchActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 1:
                    iv_circle.clearAnimation();
                    rlhide.setVisibility(View.GONE);
                    Toast.makeText(ModifyDevWifiActivity.this, R.string.tips_change_device_wifi_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Payload carried in message.obj for code 888 messages; its text field is the only content.
     */
    class ToastMessage {
        public String text;
    }
    /**
     * Handles request code 100 from onCreate. For each granted entry it reads the phone's current
     * Wi-Fi info and fills the field with the quote-stripped name. The exception is when Android
     * reports "<unknown ssid>", which it returns when the name is not available to the app. A
     * denied entry shows a toast saying the Wi-Fi name cannot be read without the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        WifiInfo wifiInfo = NetworkUtil.getWifiInfo(ModifyDevWifiActivity.this);
                    if (!wifiInfo.getSSID().equals("<unknown ssid>")) {
                        editSsid.setText(wifiInfo.getSSID().replaceAll("\"", ""));
                    }
                    } else {

                      Toast.makeText(this,"没有权限获取wifi名称",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
