/*
 * Searches for a device each time the fragment resumes. It first checks the Wi-Fi supplicant
 * state. When the state is disconnected, it clears the stored SSID and shows the error panel.
 * Otherwise it shows the search panel, spins a circle and calls DeviceInterface.getDeviceInfo with
 * a Device set to the router's gateway address, passing the shared mHandler. Messages on mHandler
 * drive the rest. A what of 291 opens DeviceActivity for the found IP. A what of 564 stops the
 * spinner and shows the error panel. Any other value starts a LAN search on a worker thread.
 */
package com.quarevex;

import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.biz.DeviceInterface;
import com.biz.DeviceMng;
import com.entity.Device;
import com.bratetra.DeviceActivity;
import com.bratetra.HomeActivity;
import com.bratetra.R;
import com.util.Const;
import com.util.NetworkUtil;

import java.util.List;

public class SearchFragment extends Fragment {
    private ImageView iv_icon;
    private ImageView iv_circle;
    private LinearLayout ll_excep;
    private LinearLayout ll_Search;
    private Button bt_set;
    private Button bt_research;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search,container,false);
        iv_icon = view.findViewById(R.id.search_center_icon);
        iv_circle = view.findViewById(R.id.search_circle);
        ll_excep = view.findViewById(R.id.ll_exception);
        ll_Search = view.findViewById(R.id.ll_search);
        bt_set = view.findViewById(R.id.bt_back_set);
        bt_research = view.findViewById(R.id.bt_research);
        bt_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action string opens the system Wi-Fi settings screen.
                Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                startActivity(intent);
            }
        });
        bt_research.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 重新搜索wifi
                checkWifi();
            }
        });

        return view;
    }

    /**
     * 判断wifi是否已经连接
     */
    private void  checkWifi(){
        WifiInfo wifiinfo = NetworkUtil.getWifiInfo(getActivity());
        // Only the exact DISCONNECTED state takes this branch. Any other state, such as SCANNING
        // or ASSOCIATING, counts as connected and goes on to query the gateway.
        if (wifiinfo.getSupplicantState() == SupplicantState.DISCONNECTED){

            Log.i("TAG","searchFragment wifi is disconnect");
            // 此处清除了，所以后面去获取的时候，值为空
            Const.Current_SSID = "";
            ll_excep.setVisibility(View.VISIBLE);
            ll_Search.setVisibility(View.GONE);

        }else {
            DhcpInfo di =  NetworkUtil.getDhcpInfo(getActivity());
            // formatIpAddress reads the int low byte first, so a gateway of 0x0100A8C0 becomes
            // 192.168.0.1.
            String routerIp = Formatter.formatIpAddress(di.gateway);
            Log.i("TAG","searchFragment wifi is connect  routeIp is "+routerIp);

            ll_Search.setVisibility(View.VISIBLE);
            ll_excep.setVisibility(View.GONE);

            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_anim);//旋转动画
            LinearInterpolator lin = new LinearInterpolator();//设置插值器
            anim.setInterpolator(lin);//对动画设置了插值器
            // The spin runs until clearAnimation is called in the 564 case or in the search
            // thread's success path.
            iv_circle.startAnimation(anim);
            // 以路由器网关地址查询设备信息
            Device device = new Device();
            device.setIp(routerIp);
            DeviceInterface.getDeviceInfo(device,mHandler);

        }
    }

    /*****************************************************
    *    handler message
     * ***************************************************/
    private Handler mHandler = new Handler(){
        // The no-argument Handler binds to the looper of the thread that creates this fragment.
        // handleMessage changes views directly, so that thread has to be the main thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 291://发现设备
                    Device device = (Device) msg.obj;
                    final String ip = device.getIp();
                    // The Wi-Fi queries run on a worker thread and are not awaited, so the
                    // activity switch below happens at once.
                    new Thread(){
                        public void run() {
                            // Resets the shared AP name first, so getWifiMode receives whatever
                            // value the field holds after getIFIInfo returns.
                            Const.AP_WIFI_NAME = "";
                            DeviceInterface.getIFIInfo(ip);
                            DeviceInterface.getWifiMode(ip,Const.AP_WIFI_NAME);
                        };
                    }.start();
                    Intent intent = new Intent(getContext(), DeviceActivity.class);
                    Log.i("TAG","start intent "+device.getIp());
                    intent.putExtra("ip",device.getIp());
                    startActivity(intent);
                    getActivity().finish();
                    break;

                // This branch is listed before case 564, but a switch matches by value, so only
                // what values other than 291 and 564 reach it.
                default:
                    // 其他消息：在局域网内搜索设备
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DeviceInterface.startSearch();
                            List<Device> deviceList = DeviceMng.getInstance().getDevices();
                            // startSearch runs to completion on this thread before the device list
                            // is read. An empty list sends 564 back to the handler, which then
                            // updates the views on its own thread.
                            if(deviceList.size()==0){
                                //获取失败
                                mHandler.sendEmptyMessage(564);
                            }else{
                                // Clears the stored direct IP before switching to HomeActivity.
                                Const.Direct_IP = "";
                                startActivity(new Intent(getActivity(),HomeActivity.class));
                                // the spinner is a view: it stops on the UI thread
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iv_circle.clearAnimation();
                                    }
                                });
                                getActivity().finish();
                            }

                        }
                    }).start();
                    break;

                case 564://没有发现设备
                    // Undoes checkWifi's connected branch: it stops the spinner and swaps back to
                    // the error panel.
                    iv_circle.clearAnimation();
                    ll_excep.setVisibility(View.VISIBLE);
                    ll_Search.setVisibility(View.GONE);


                    break;
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the Wi-Fi settings screen repeats the check.
        checkWifi();
        Log.i("TAG","searchFragment onresume");
    }

}
