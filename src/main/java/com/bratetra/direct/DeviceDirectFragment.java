/*
 * Fragment whose buttons either open PlayActivity with an "ip" extra or pass the click on to the
 * OnButtonClick listener that the host installs through setOnButtonClick.
 */
package com.bratetra.direct;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.bratetra.PlayActivity;
import com.bratetra.R;

public class DeviceDirectFragment extends Fragment{


	private Button mbtDirectPlay, mbtJoinWifi, mbtSetNet;
	private String m_ip ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view to the
		// container.
		View view = inflater.inflate(R.layout.fragment_device_direct, null);
		setView(view);
		// setListener needs the buttons that setView looks up, so it must run second.
		setListener();
		return view;
	}
	
	private void setView(View view){
		mbtDirectPlay = view.findViewById(R.id.bt_direct_play);
		mbtJoinWifi = view.findViewById(R.id.bt_join_wifi);
		mbtSetNet = view.findViewById(R.id.bt_set_net);
	}

	private void setListener(){
		mbtDirectPlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PlayActivity.class);
				intent.putExtra("ip", m_ip);
				startActivity(intent);
			}
		});

		mbtJoinWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read without a null check, so setOnButtonClick must be called
				// before this button can be tapped.
				onButtonClick.onClick(mbtJoinWifi);
			}
		});

		mbtSetNet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
	}
	
	public static interface OnButtonClick{
		void onClick(View view);
	}
	
	private OnButtonClick onButtonClick;

	public OnButtonClick getOnButtonClick() {
		return onButtonClick;
	}

	public void setOnButtonClick(OnButtonClick onButtonClick) {
		this.onButtonClick = onButtonClick;
	}
	
}
