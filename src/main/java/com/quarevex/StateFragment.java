/*
 * Shows the device manager's current devices in a grid through StateAdapter. The adapter is built
 * in onCreateView from DeviceMng's list. It is refreshed with that list on every resume and told
 * of display mode changes through changeMode. Each update is followed by notifyDataSetChanged so
 * the grid redraws.
 */
package com.quarevex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.adapter.StateAdapter;
import com.biz.DeviceMng;
import com.entity.Device;
import com.bratetra.R;

import java.util.ArrayList;
import java.util.List;

public class StateFragment extends Fragment {
    private GridView gridView;
     StateAdapter adapter;
    private List<Device> devices = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_state, container, false);
        Log.i("TAG", "state fragment onCreateView");
        gridView = view.findViewById(R.id.gridview);


        Device test = new Device();
        test .setIp("192.168.0.109");
        devices.add(test);
        adapter = new StateAdapter(DeviceMng.getInstance().getDevices(), getActivity(),
                gridView);

        setListener();
        gridView.setAdapter(adapter);

        return view;
    }

    private void setListener() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Pulls the list again, so changes made to DeviceMng while the fragment was away show on
        // return.
        adapter.update(DeviceMng.getInstance().getDevices());
        adapter.notifyDataSetChanged();
    }

    /**
     * adapter is only created in onCreateView, so this needs the view to have been created first.
     */
    public void changeMode(int mode){
      adapter.changeMode(mode);
      adapter.notifyDataSetChanged();
    }


}
