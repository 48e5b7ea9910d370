package com.bratetra.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratetra.R;
import com.bratetra.SearchActivity;
import com.bratetra.TestHost;
import com.util.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import box.HdmiBox;

/**
 * The box joins a Wi-Fi network: the list of what it scans, then the form and its result panels.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxWifiTest {

    @Before
    public void setUp() throws Exception {
        TestHost.prepare(TestHost.BOX_IP);
        // prepare cleared Direct_IP and both Wi-Fi names, so they are set again here, after it and
        // not before.
        Const.Direct_IP = TestHost.BOX_IP;
        Const.AP_WIFI_NAME = HdmiBox.AP_NAME;
        Const.ATP_WIFI_NAME = HdmiBox.STATION_NAME;
    }

    /**
     * Gives the resource id the row's signal image was loaded from, through Robolectric's drawable
     * shadow, so it can be compared with R.mipmap ids.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.wifi_signal)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void listShowsTheBoxScanAndOpensTheForm() {
        // a hidden network, a name with '=' and enough more for a reply longer than one read
        synchronized (TestHost.box) {
            // The map is changed only while holding the box's monitor, the same lock the cleanup
            // below takes.
            TestHost.box.networks.put("", new String[]{"", "-60", "[4]"});
            TestHost.box.networks.put("Cafe=Free", new String[]{"", "-60", "[0]"});
            for (int i = 0; i < 30; i++) {
                TestHost.box.networks.put("Neighbour-network-" + i, new String[]{"x", "-60", "[4]"});
            }
        }
        org.robolectric.android.controller.ActivityController<JoinWifiActivity> controller;
        try {
            controller = Robolectric.buildActivity(JoinWifiActivity.class).setup();
            ListView list = controller.get().findViewById(R.id.wifi_listview);
            // 36 rows = the 4 networks the cleanup keeps, plus the hidden one, plus "Cafe=Free",
            // plus 30 neighbours.
            assertTrue(TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 36, 8000));
        } finally {
            synchronized (TestHost.box) {
                // prepare starts the box only once, so additions here would outlive this test. The
                // finally trims the list back to its four base names even when the wait above
                // fails.
                TestHost.box.networks.keySet().removeIf(name -> !name.matches("HomeWiFi|Office|CafeFree|Neighbor"));
            }
        }
        JoinWifiActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.wifi_listview);
        // Only the first four rows have an expected icon, which is why the loop checks icons for i
        // < 4 only.
        int[] icons = {R.mipmap.wifi_full, R.mipmap.wifi_high, R.mipmap.wifi_full_unlock, R.mipmap.wifi_low};
        // Rows 4 and 5 show the hidden network as an empty name and keep the '=' inside
        // "Cafe=Free".
        String[] names = {"HomeWiFi", "Office", "CafeFree", "Neighbor", "", "Cafe=Free"};
        for (int i = 0; i < 6; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.wifi_name)).getText().toString());
            if (i < 4) {
                assertEquals(icons[i], icon(row));
            }
        }
        // Index 35 is the last of the 36 rows, so the long reply must have been read to its end.
        View last = list.getAdapter().getView(35, null, list);
        assertEquals("Neighbour-network-29", ((TextView) last.findViewById(R.id.wifi_name)).getText().toString());
        // Row 1 is "Office", so the form must open with that name as its ssid extra.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevWifiSetActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("Office", form.getStringExtra("ssid"));
        activity.findViewById(R.id.tv_add_other_wifi).performClick();
        // "Add other" opens the same form with no ssid extra.
        assertNull(shadowOf(activity).getNextStartedActivity().getStringExtra("ssid"));

        // a pause and resume starts no second search loop beside the first
        TestHost.box.commands.clear();
        // commands was cleared just before, and a condition that never holds makes waitFor simply
        // run the looper for 500 ms of real time. Any command the box logs in that window fails
        // the check.
        controller.pause().resume();
        TestHost.waitFor(() -> false, 500);
        assertEquals(0, TestHost.box.commands.size());
        controller.pause();
    }

    private DevWifiSetActivity join(String password, long timeoutMs) {
        // Same as the three-argument form, with a hook that does nothing.
        return join(password, timeoutMs, () -> { });
    }

    /**
     * Opens the form for "HomeWiFi", types the password and confirms. It then waits up to 2 s for
     * the box to log SET_WIFI_MODE, and only after that runs afterRequest, so a test can change
     * the box after the request is in. It ends by waiting up to timeoutMs for the result panel to
     * replace the form.
     */
    private DevWifiSetActivity join(String password, long timeoutMs, Runnable afterRequest) {
        DevWifiSetActivity activity = Robolectric.buildActivity(DevWifiSetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DevWifiSetActivity.class).putExtra("ssid", "HomeWiFi"))
                .setup().get();
        assertEquals("HomeWiFi", ((TextView) activity.findViewById(R.id.edit_wifi_ssid)).getText().toString());
        ((TextView) activity.findViewById(R.id.edit_wifi_psw)).setText(password);
        activity.findViewById(R.id.bt_confirm).performClick();
        // The hiding overlay must appear straight from the click, before any reply from the box.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_hide).getVisibility());
        assertTrue(TestHost.waitFor(() -> TestHost.box.commands.contains("SET_WIFI_MODE"), 2000));
        afterRequest.run();
        assertTrue(TestHost.waitFor(() -> activity.findViewById(R.id.ll_hide_2).getVisibility() == View.VISIBLE, timeoutMs));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_hide_1).getVisibility());
        return activity;
    }

    private static String text(DevWifiSetActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void rightPasswordJoinsBoxAndPhoneThenLeadsToSearch() {
        // "12345678" is the password this case expects the box to accept; 10 s covers the box join
        // and the phone join.
        DevWifiSetActivity activity = join("12345678", 10000);
        assertEquals(activity.getString(R.string.tips_connect_succ), text(activity, R.id.tv_info_1));
        assertTrue(TestHost.box.stationConnected);
        assertEquals("HomeWiFi", TestHost.box.stationSsid);
        // After joining, the box is expected to have turned its own hotspot off.
        assertFalse(TestHost.box.apOn);
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // The phone saves the network with its SSID in double quotes, the form WifiConfiguration
        // uses for text SSIDs.
        assertEquals("\"HomeWiFi\"", wifi.getConfiguredNetworks().get(0).SSID);
        activity.findViewById(R.id.bt_repeat).performClick();
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneThatCannotJoinShowsTheNetworkErrorAndWifiSettings() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Makes the phone's addNetwork fail, so the box can join while the phone cannot follow,
        // which leads to the network error text.
        shadowOf(wifi).setAddNetworkFailure();
        DevWifiSetActivity activity = join("12345678", 10000);
        assertEquals(activity.getString(R.string.tips_net_exception), text(activity, R.id.tv_info_1));
        activity.findViewById(R.id.bt_repeat).performClick();
        // In this outcome the repeat button opens the system Wi-Fi settings instead of search.
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void wrongPasswordShowsItsPanelAndTheFormAgain() {
        // A wrong password is given 40 s, four times the success case, before its panel must show.
        DevWifiSetActivity activity = join("wrong-password", 40000);
        assertEquals(activity.getString(R.string.psw_wrong), text(activity, R.id.tv_info_1));
        assertFalse(TestHost.box.stationConnected);
        assertTrue(TestHost.box.apOn);
        // Repeat after a wrong password brings the form back and hides both the result panel and
        // the overlay.
        activity.findViewById(R.id.bt_repeat).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_hide_1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_hide_2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_hide).getVisibility());
    }

    @Test
    public void aJoinReportedForAnotherNetworkDoesNotCount() {
        // The hook makes the box report a join to "Office" instead of the requested "HomeWiFi";
        // the app must still treat this as a failed join and keep the box's hotspot on.
        DevWifiSetActivity activity = join("12345678", 40000, () -> {
            TestHost.box.stationSsid = "Office";
            TestHost.box.stationConnected = true;
        });
        assertEquals(activity.getString(R.string.psw_wrong), text(activity, R.id.tv_info_1));
        assertTrue(TestHost.box.apOn);
    }
}
