/*
 * Shows the Wi-Fi networks that the device at Const.Direct_IP can see, so the user can pick one
 * for it to join. While the screen is in the foreground, a worker thread repeatedly connects to
 * port 15380 and sends a GET_WIFI_SCAN_RESULTS request. It collects the reply and parses it into
 * SearchResult entries. Each complete list goes through mHandler to the main thread, which swaps
 * it into mlist_wifi and the adapter. onResume and onPause start and stop the loop through
 * isSearch, and tapping a row or the add-other link opens DevWifiSetActivity.
 */
package com.bratetra.direct;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennera.TcpInterface;
import com.bratetra.BaseDirectActivity;
import com.bratetra.R;
import com.util.Const;
import com.util.StatusBarUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JoinWifiActivity extends BaseDirectActivity {

	private ImageButton mbt_back;
	private TextView tvAddOther;
	ListView lst_wifi;
	WifiListAdapter adapter;
	private ImageView iv_circle;

	/**
	 * Volatile so that the worker thread sees onPause clearing it. The loop checks it before each
	 * connection and before each read.
	 */
	private volatile boolean isSearch = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtils.with(this).init();
		setContentView(R.layout.activity_join_wifi);

		setView();
		setListener();
		// Searching starts in onResume, which sets isSearch first.
	}

	public void setView() {
		mbt_back = findViewById(R.id.bt_back);
		lst_wifi = findViewById(R.id.wifi_listview);
		iv_circle = findViewById(R.id.iv_search_wifi);
		tvAddOther = findViewById(R.id.tv_add_other_wifi);

		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		iv_circle.startAnimation(operatingAnim);
	}

	public void setListener() {
		mbt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				JoinWifiActivity.this.finish();
			}
		});

		lst_wifi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(JoinWifiActivity.this, DevWifiSetActivity.class);
				Log.i("TAG", "start intent");
				// Reads the same list object the adapter shows, so position maps to the tapped
				// row.
				intent.putExtra("ssid", mlist_wifi.get(position).SSID);
				startActivity(intent);
			}
		});

		tvAddOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// No "ssid" extra is set here, so DevWifiSetActivity starts with an empty SSID
				// field.
				Intent intent = new Intent(JoinWifiActivity.this, DevWifiSetActivity.class);
				startActivity(intent);
			}
		});
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// Replaces the whole list instead of merging, and points the adapter at the
					// same object so row positions and mlist_wifi stay in step.
					mlist_wifi = (List<SearchResult>) msg.obj;
					adapter.updateData(mlist_wifi);
					adapter.notifyDataSetChanged();
					break;
			}
		}
	};

	/**
	 * Shared with the adapter. The search thread hands each new list to the main thread, which
	 * alone changes it.
	 */
	List<SearchResult> mlist_wifi;

	public class SearchResult {
		int level = 0;
		String SSID = "";
		boolean isNoLock = false;
	}

	private void startSearch() {
		// Runs on the main thread before the worker starts; it empties the list and creates the
		// adapter on first use.
		getWifiInfo();

		new Thread() {
			@Override
			public void run() {
				// one search loop at a time: one from before a pause and resume ends first
				synchronized (JoinWifiActivity.this) {
					while (isSearch) {
						String info = "WIFI_NAME=" + Const.ATP_WIFI_NAME + "\r\n";
						// The body is one WIFI_NAME line, and CONTENT-LENGTH is its length. With a
						// five-character name the body is 10 + 5 + 2 = 17 characters.
						info = String.format(Locale.getDefault(), "GET_WIFI_SCAN_RESULTS HDMI/1.0\r\nCONTENT-LENGTH:%d\r\n\r\n%s", info.length(), info);

						int handle = TcpInterface.TcpConnect(Const.Direct_IP, 15380);
						// A failed connect waits one second and retries for as long as isSearch
						// stays true.
						if (handle < 0) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						TcpInterface.TCPWrite(handle, info.getBytes(), info.getBytes().length, 3000);
						try {
							// Gives the device three seconds to scan before the first read.
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						byte[] buf = new byte[2048];
						// a reply longer than one read comes in pieces, joined until all its
						// networks are in
						ByteArrayOutputStream reply = new ByteArrayOutputStream();
						while (isSearch) {
							// Each read takes up to 2048 bytes and waits up to 3000 ms. A zero or
							// negative result ends this connection, which is closed below, and the
							// outer loop then sends a fresh request.
							int recNum = TcpInterface.TCPRead(handle, buf, 2048, 3000);
							if (recNum > 0) {
								Log.i("TAG", "scanWifi=" + Const.Direct_IP + new String(buf, 0, recNum));
								reply.write(buf, 0, recNum);
								String text = reply.toString();
								String[] params = text.split("\r\n");
								String[] tmp = params[0].split("=");
								// The first line must be RESULT_NUM=<count>. The list is replaced
								// only when the count is above 0, so an empty scan keeps the
								// previous entries.
								if (tmp[0].equals("RESULT_NUM")) {
									int count = Integer.parseInt(tmp[1]);
									// Keeps reading until the text ends in CRLF and has more than
									// count*5 lines. For RESULT_NUM=2 that means at least 11
									// lines: the count line plus two blocks of five. split drops
									// trailing empty strings, so the final CRLF adds no line.
									if (!text.endsWith("\r\n") || params.length <= count * 5) {
										continue;
									}
									// Clears the buffer so the next reply is parsed from its own
									// first line.
									reply.reset();
									List<SearchResult> found = new ArrayList<SearchResult>();
									// each scan result occupies five lines: SSID, signal level and encryption sit at offsets 2, 3 and 4
									for (int i = 1; i + 4 < params.length; i += 5) {
										// the name may be empty or hold '='
										tmp = params[i + 2].split("=", 2);
										String ssid = tmp[1];
										tmp = params[i + 3].split("=");
										String strength = tmp[1];
										tmp = params[i + 4].split("=");
										String encrypt = tmp[1];
										SearchResult result = new SearchResult();

										result.SSID = ssid;
										result.level = Integer.parseInt(strength);
										// An encryption value of [0] marks an open network.
										if (encrypt.equals("[0]"))
											result.isNoLock = true;
										found.add(result);
									}
									if (count > 0) {
										mHandler.obtainMessage(0, found).sendToTarget();
									}
								} else {
									// Data that does not begin with RESULT_NUM is dropped, so only
									// a reply read from its start can be parsed.
									reply.reset();
								}
							}
							if (recNum <= 0) {
								break;
							}
						}
						// Because the connection closes after each reply, every pass of the outer
						// loop opens a new connection and sends a new request.
						TcpInterface.TcpClose(handle);
					}
				}

			}
		}.start();
	}

	private void stopSearch() {
		isSearch = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("TAG", "search wifi onResume " + isSearch);
		// Starts a search only when isSearch is false, so a second resume without a pause in
		// between starts no second loop.
		if (!isSearch) {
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
	protected void onDestroy() {
		super.onDestroy();
		stopSearch();
		Log.i("TAG", "search wifi onDestroy " + isSearch);
	}

	private void getWifiInfo() {
		if (!isSearch)
			return;

		// Entries from an earlier search are cleared in place. The adapter holds this same list
		// object, because the handler always updates both together.
		if (mlist_wifi == null)
			mlist_wifi = new ArrayList<SearchResult>();
		mlist_wifi.clear();
		Log.i("TAG", "mlist_wifi size " + mlist_wifi.size());
		if (adapter == null) {
			adapter = new WifiListAdapter(this, mlist_wifi);
			lst_wifi.setAdapter(adapter);
		}
	}

	public class WifiListAdapter extends BaseAdapter {
		List<SearchResult> mlist_wifi;
		LayoutInflater mLayoutInflater;

		public WifiListAdapter(Context context, List<SearchResult> list) {
			mLayoutInflater = LayoutInflater.from(context);
			mlist_wifi = list;
		}

		public void updateData(List<SearchResult> list) {
			mlist_wifi = list;
		}

		@Override
		public int getCount() {
			return mlist_wifi.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns the position itself, not the SearchResult. The item click handler looks
			// entries up in mlist_wifi by position instead.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// A new row is inflated on every call; the recycled view passed in is not reused.
			View v = mLayoutInflater.inflate(R.layout.item_wifi, null);
			SearchResult w = mlist_wifi.get(i);
			TextView wifiName = v.findViewById(R.id.wifi_name);
			ImageView wifiSignal = v.findViewById(R.id.wifi_signal);
			int level = w.level;
			// With these thresholds, -45 gives full, -60 high and -75 mid. -80 or below gives low,
			// because the third test is strict.
			if (level >= -50) {
				wifiSignal.setBackgroundResource(R.mipmap.wifi_full);
			} else if (level >= -70) {
				wifiSignal.setBackgroundResource(R.mipmap.wifi_high);
			} else if (level > -80) {
				wifiSignal.setBackgroundResource(R.mipmap.wifi_mid);
			} else {
				wifiSignal.setBackgroundResource(R.mipmap.wifi_low);
			}
			// An open network replaces the strength icon with the unlock icon, whatever its level.
			if (w.isNoLock) {
				wifiSignal.setBackgroundResource(R.mipmap.wifi_full_unlock);
			}
			wifiName.setText(w.SSID);

			return v;
		}
	}
}
