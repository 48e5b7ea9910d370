/*
 * Sends the SSID and password from the form to the device with setATPWifi. It then polls
 * getWifiMode every two seconds until the device reports it has joined that network, or until
 * fifteen polls pass. On success it closes the device's own access point and joins the phone to
 * the same network through WifiUtils. The worker thread reports one of three codes to mHandler,
 * which swaps the joining panel for a result panel and sets state. bt_repeat and onResume then act
 * on that state, so both rely on mHandler having run first.
 */
package com.bratetra.direct;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.biz.DeviceInterface;
import com.bratetra.BaseDirectActivity;
import com.bratetra.R;
import com.bratetra.SearchActivity;
import com.util.Const;
import com.util.StatusBarUtils;
import com.util.WifiUtils;

/**
 * Form that sends an SSID and password to the device at Const.Direct_IP, waits for the device to
 * join that network, and then moves the phone onto the same network. The result decides what
 * bt_repeat does, through state.
 */
public class DevWifiSetActivity extends BaseDirectActivity {

    private Button btCancel, btConfirm, bt_repeat;
    private EditText edit_ssid, edit_psw;
    private ImageButton btback;
    private RelativeLayout rlhide;
    private LinearLayout llhideState, llhideJoin;
    private ImageView iv_circle, iv_result;
    private TextView tv_info_1, tv_info_2;
    /**
     * Holds the "ssid" extra from the starting Intent. It stays empty when the extra is absent or
     * empty, and then the SSID field is left blank.
     */
    private String m_ssid = "";

    /**
     * Stays 0 until mHandler reports a result. While it is 0, bt_repeat does nothing and onResume
     * does not redirect.
     */
    private int state = 0;
    /**
     * Each STATE_* value comes from exactly one message code in mHandler: 2 gives STATE_EXCEP, 1
     * gives STATE_WRONG and 0 gives STATE_SUCC.
     */
    private final int STATE_EXCEP = 1;
    private final int STATE_WRONG = 2;
    private final int STATE_SUCC = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.with(this).init();

        setContentView(R.layout.activity_dev_wifi_set);

        // getData must run before initView, which copies m_ssid into the SSID field. setListener
        // needs the views that initView looks up.
        getData();
        initView();
        setListener();
    }

    public void initView() {
        edit_ssid = findViewById(R.id.edit_wifi_ssid);
        edit_psw = findViewById(R.id.edit_wifi_psw);
        btCancel = findViewById(R.id.bt_cancel);
        btConfirm = findViewById(R.id.bt_confirm);
        btback = findViewById(R.id.bt_back);
        rlhide = findViewById(R.id.rl_hide);
        llhideJoin = findViewById(R.id.ll_hide_1);
        llhideState = findViewById(R.id.ll_hide_2);
        iv_circle = findViewById(R.id.iv_circle);
        iv_result = findViewById(R.id.iv_wifi_set_result);
        tv_info_1 = findViewById(R.id.tv_info_1);
        tv_info_2 = findViewById(R.id.tv_info_2);
        bt_repeat = findViewById(R.id.bt_repeat);

        if (!m_ssid.equals(""))
            edit_ssid.setText(m_ssid);
    }

    public void setListener() {

        bt_repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (state) {
                    case STATE_EXCEP:
                        // STATE_EXCEP means the phone itself could not join the network, so the
                        // user is sent to the system Wi-Fi settings. On return, onResume sees the
                        // same state and moves on to SearchActivity.
                        Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                        startActivity(wifiSettingsIntent);
                        break;
                    case STATE_WRONG:
                        // Brings the form back and hides the overlay so the user can retype. state
                        // keeps STATE_WRONG until the next attempt reports.
                        llhideJoin.setVisibility(View.VISIBLE);
                        llhideState.setVisibility(View.GONE);
                        rlhide.setVisibility(View.GONE);
                        break;
                    case STATE_SUCC:
                        // The phone is now on the device's new network, so the device list opens
                        // and this screen closes.
                        startActivity(new Intent(DevWifiSetActivity.this, SearchActivity.class));
                        finish();
                        break;
                }
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field texts are read here on the main thread and captured as finals, so the
                // worker thread below never reads the views.
                final String ssid = edit_ssid.getText().toString();
                final String psw = edit_psw.getText().toString();
                // Shows the overlay with a rotating circle; mHandler stops the rotation when a
                // result arrives.
                rlhide.setVisibility(View.VISIBLE);
                Animation operatingAnim = AnimationUtils.loadAnimation(DevWifiSetActivity.this, R.anim.rotate_anim);
                LinearInterpolator lin = new LinearInterpolator();
                operatingAnim.setInterpolator(lin);
                iv_circle.startAnimation(operatingAnim);
                new Thread() {
                    @Override
                    public void run() {

                        // A failed send skips polling and reports code 1.
                        boolean ret = DeviceInterface.setATPWifi(ssid, psw, Const.Direct_IP);
                        // Up to 15 polls spaced two seconds apart, so roughly 15 × 2 = 30 seconds
                        // of waiting before giving up.
                        int iCount = 15;
                        int flag = 0;
                        if (ret) {
                            while (iCount > 0) {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                String info = DeviceInterface.getWifiMode(Const.Direct_IP, Const.ATP_WIFI_NAME);

                                iCount--;
                                // The reply is read as KEY=VALUE lines split on CRLF. Lines that
                                // do not split into exactly two parts on '=' are skipped.
                                String[] params = info.split("\r\n");
                                for (int i = 0; i < params.length; i++) {
                                    String[] tmp = params[i].split("=");
                                    if (tmp.length == 2) {
                                        // A break here only stops reading this reply, and the
                                        // outer loop polls again. It rejects the reply only when
                                        // WIFI_MODE or CONN_AP_SSID comes before CONN_AP_STATUS.
                                        // For example, a first line of WIFI_MODE=1 ends this pass
                                        // and the next poll follows two seconds later.
                                        if (tmp[0].equals("WIFI_MODE") && !tmp[1].equals("2"))
                                            break;
                                        if (tmp[0].equals("CONN_AP_SSID") && !tmp[1].equals(ssid))
                                            break;

                                        // CONN_AP_STATUS=1 marks success. flag records it, and
                                        // setting iCount to 0 ends the outer loop after this pass.
                                        if (tmp[0].equals("CONN_AP_STATUS") && tmp[1].equals("1")) {
                                            flag = 1;
                                            iCount = 0;
                                            break;
                                        }
                                    }
                                }
                            }


                            // flag is still 0 when all 15 polls pass without success, and that
                            // reports code 1, the same as a failed send.
                            if (flag != 0) {
                                // Closes the device's own access point and waits two seconds
                                // before the phone switches to the network given in the form.
                                DeviceInterface.closeAPWifi(Const.Direct_IP);
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                WifiUtils util = WifiUtils.getInstance(DevWifiSetActivity.this);
                                util.openWifi();
                                // Code 0 means the phone joined. Code 2 means the device had
                                // already joined but the phone's own connection failed.
                                boolean t = util.connectWifiPws(ssid, psw);
                                if (t) {
                                    mHandler.sendEmptyMessage(0);
                                } else
                                    mHandler.sendEmptyMessage(2);
                            } else {
                                mHandler.sendEmptyMessage(1);
                            }
                        } else {
                            mHandler.sendEmptyMessage(1);
                        }


                    }
                }.start();

            }
        });

        btback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Created as a field initializer on the main thread, so messages sent from the worker thread
     * are handled on the main thread, where views may be changed.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every code stops the spinner and swaps the joining panel for the result panel; each
            // case then sets its own texts, button label and state.
            iv_circle.clearAnimation();
            llhideJoin.setVisibility(View.GONE);
            llhideState.setVisibility(View.VISIBLE);
            switch (msg.what) {
                case 0:
                    iv_result.setBackgroundResource(R.mipmap.set_right);
                    tv_info_1.setText(R.string.tips_connect_succ);
                    tv_info_2.setText(R.string.tips_change_to_family_play);
                    bt_repeat.setText(R.string.tips_change_to_device_list);
                    state = STATE_SUCC;
                    break;
                // Code 1 covers both a failed send and a device that never reported the connection
                // within the 15 polls.
                case 1:
                    iv_result.setBackgroundResource(R.mipmap.psw_wrong);
                    tv_info_1.setText(R.string.psw_wrong);
                    tv_info_2.setText(R.string.tv_retry_input);
                    bt_repeat.setText(R.string.retry_input);
                    state = STATE_WRONG;
                    break;
                case 2:
                    iv_result.setBackgroundResource(R.mipmap.net_excep);
                    tv_info_1.setText(R.string.tips_net_exception);
                    tv_info_2.setText(R.string.tips_net_can_not_join);
                    bt_repeat.setText(R.string.tips_connet_retry);
                    state = STATE_EXCEP;
                    break;
            }
        }
    };

    private void getData() {
        // JoinWifiActivity sets this extra when a scanned network is tapped and leaves it out for
        // the add-other link, which keeps m_ssid empty.
        String ssid = this.getIntent().getStringExtra("ssid");
        if (ssid != null && !ssid.equals(""))
            m_ssid = ssid;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only STATE_EXCEP redirects. That is the case that sent the user to the system Wi-Fi
        // settings, so coming back here leads on to SearchActivity instead of the old result.
        if (state == STATE_EXCEP) {
            startActivity(new Intent(DevWifiSetActivity.this, SearchActivity.class));
            finish();
        }
    }
}
