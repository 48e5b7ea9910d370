/*
 * Shows nearby Wi-Fi networks in a list that refreshes every six seconds while the fragment is
 * resumed. onResume sets isSearch and calls startSearch, which runs getWifiInfo and reschedules
 * itself through a Handler on the main thread. onPause and onDestroy clear isSearch, so the next
 * scheduled run ends the chain. getWifiInfo copies the latest scan results into mlist_wifi, drops
 * blank names, sorts them, hands them to WifiListAdapter and then requests a fresh scan, which the
 * next tick reads.
 */
package com.bratetra.direct;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bratetra.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SearchWifiFragment extends Fragment {

    private ImageButton mbt_back;

    ListView lst_wifi;
    List<ScanResult> mlist_wifi;

    WifiListAdapter adapter;
    private ImageView iv_circle;

    /**
     * Gates the polling chain: each delayed run checks it before rescheduling, and getWifiInfo
     * checks it before doing any work.
     */
    private boolean isSearch = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_wifi, null);
        setView(view);
        setListener();
        return view;
    }

    public void setView(View view) {
        mbt_back = view.findViewById(R.id.bt_back);
        lst_wifi = view.findViewById(R.id.wifi_listview);
        iv_circle = view.findViewById(R.id.iv_search_wifi);
        //旋转动画
        Animation refreshingAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.rotate_anim);
        refreshingAnimation.setInterpolator(new LinearInterpolator());
        iv_circle.startAnimation(refreshingAnimation);

    }

    public void setListener() {
        mbt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

    }

    private void startSearch() {
        getWifiInfo();
        // isSearch is checked when the delayed run fires, not when it is scheduled, so a pause
        // within the 6 s window stops the next round.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isSearch) {
                    return;
                }
                startSearch();
            }
        }, 6000L);
    }

    private void stopSearch() {
        isSearch = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("TAG", "search wifi onResume " + isSearch);
        // Starts a chain only when none is flagged as running.
        if (isSearch == false) {
            isSearch = true;
            startSearch();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        stopSearch();
        Log.i("TAG", "search wifi onPause " + isSearch);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSearch();
    }

    private void getWifiInfo() {
        if (!isSearch) {
            return;
        }
        WifiManager mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        // 判断 wifi 是否开启
        if (!mWifiManager.isWifiEnabled()) {
            System.out.println("No WiFi connection------->> Enabled");
            // If Wi-Fi was off, this pass may still see no results; the list fills on a later
            // tick.
            mWifiManager.setWifiEnabled(true);
        }

        // Returns the results of the last completed scan, not of the startScan at the end of this
        // method, so the list trails by one cycle.
        List<ScanResult> results = mWifiManager.getScanResults();
        if (mlist_wifi == null) {
            mlist_wifi = new ArrayList<>();
        }
        // The same list object is reused; since the adapter holds this reference, clearing and
        // refilling it changes the adapter's data directly.
        mlist_wifi.clear();
        for (int i = 0; i < results.size(); i++) {
            // Networks with a blank or whitespace-only SSID are skipped.
            if (results.get(i).SSID.trim().equals("")) {
                continue;
            }
            mlist_wifi.add(results.get(i));
        }
        Log.i("TAG", "mlist_wifi size " + mlist_wifi.size());

        // List.sort needs API 24, so older devices keep scan order. String.compareTo is
        // case-sensitive, e.g. "Zeta" sorts before "alpha".
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            mlist_wifi.sort(new Comparator<ScanResult>() {
                @Override
                public int compare(ScanResult o1, ScanResult o2) {
                    return o1.SSID.compareTo(o2.SSID);
                }
            });
        }

        // The first call creates the adapter and attaches it; later calls pass the list again and
        // only notify.
        if (adapter == null) {
            adapter = new WifiListAdapter(getContext(), mlist_wifi);
            adapter.notifyDataSetChanged();
            lst_wifi.setAdapter(adapter);
        } else {
            adapter.updateData(mlist_wifi);
            adapter.notifyDataSetChanged();

        }
        mWifiManager.startScan();
    }

    public class WifiListAdapter extends BaseAdapter {

        LayoutInflater mLayoutInflater;
        List<ScanResult> mlist_wifi;

        public WifiListAdapter(Context context, List<ScanResult> list_wifi) {
            this.mLayoutInflater = LayoutInflater.from(context);
            mlist_wifi = list_wifi;
        }

        public void updateData(List<ScanResult> list_wifi) {
            mlist_wifi = list_wifi;
        }

        @Override
        public int getCount() {
            return mlist_wifi.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position, not the ScanResult, so callers of getItem get an Integer.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on every call, and the recycled view passed in is not
            // reused.
            view = mLayoutInflater.inflate(R.layout.item_wifi, null);

            ScanResult result = mlist_wifi.get(i);

            TextView wifiName = view.findViewById(R.id.wifi_name);
            ImageView signIma = view.findViewById(R.id.wifi_signal);

            // level is in dBm. Examples: -45 gives full, -60 high, -75 mid, and -80 or lower low,
            // because the mid test is strictly greater than -80.
            int signalLevel = result.level;
            if (signalLevel >= -50) { // 最强
                signIma.setBackgroundResource(R.mipmap.wifi_full);
            } else if (signalLevel >= -70) { // 较强
                signIma.setBackgroundResource(R.mipmap.wifi_high);
            } else if (signalLevel > -80) {
                signIma.setBackgroundResource(R.mipmap.wifi_mid);
            } else {
                signIma.setBackgroundResource(R.mipmap.wifi_low);
            }
            wifiName.setText(result.SSID);

            return view;
        }
    }


}
