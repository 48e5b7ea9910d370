/*
 * Drives SearchActivity through its four start paths: Wi-Fi off, a box answering at the gateway,
 * boxes found only by LAN discovery, and nothing found at all. Each test first calls
 * TestHost.prepare, which keeps the loopback boxes running, clears the Const fields and DeviceMng,
 * and turns the phone's Wi-Fi on with the gateway given. The gateway picks the path: BOX_IP has a
 * box, and NO_BOX_IP does not. Search results arrive asynchronously, so the checks poll with
 * nextStarted or waitFor, which run the main looper in real time.
 */
package com.bratetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.biz.DeviceMng;
import com.util.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import box.HdmiBox;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE read as hidden.
     */
    private static boolean shows(SearchActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void withoutWifiShowsTheErrorPanelAndItsButtonsWork() throws Exception {
        TestHost.prepare(TestHost.BOX_IP);
        // prepare has just turned Wi-Fi on, so this call must come after it and before the
        // activity is built, so that setup sees a disconnected supplicant and the "<unknown ssid>"
        // name.
        TestHost.wifi(TestHost.BOX_IP, false);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertTrue(shows(activity, R.id.ll_exception));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_search).getVisibility());

        activity.findViewById(R.id.bt_back_set).performClick();
        // A 0 ms timeout still runs the looper and checks once before giving up, so the click is
        // expected to start the settings screen right away.
        assertEquals("android.settings.WIFI_SETTINGS", TestHost.nextStarted(activity, 0).getAction());

        // Wi-Fi comes back before the retry so the new search can reach the box at the gateway.
        TestHost.wifi(TestHost.BOX_IP, true);
        activity.findViewById(R.id.bt_research).performClick();
        assertTrue(shows(activity, R.id.ll_search));
        Intent next = TestHost.nextStarted(activity, 5000);
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aBoxAtTheGatewayOpensItsMenuWithItsWifiDetails() throws Exception {
        TestHost.prepare(TestHost.BOX_IP);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        Intent next = TestHost.nextStarted(activity, 5000);
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
        // The gateway address set by prepare is expected to be handed to the device screen
        // unchanged.
        assertEquals(TestHost.BOX_IP, next.getStringExtra("ip"));
        assertTrue(activity.isFinishing());
        // Current_SSID is filled in later than the screen change, hence the wait; "HDMI_BOX_AP" is
        // the SSID TestHost.wifi reports while connected.
        assertTrue(TestHost.waitFor(() -> Const.Current_SSID.equals("HDMI_BOX_AP"), 5000));
        assertEquals(HdmiBox.AP_NAME, Const.AP_WIFI_NAME);
        assertEquals(HdmiBox.STATION_NAME, Const.ATP_WIFI_NAME);
        assertArrayEquals(new String[]{"0", "1", "6", "11"}, Const.CHN_LIST);
        assertEquals("6", Const.CURRENT_AP_CHN);
    }

    @Test
    public void boxesFoundOnTheLanOpenHome() throws Exception {
        // With no box at the gateway, search goes on to discovery, which prepare has pointed at
        // BOX_IP, where HdmiBox.startDiscovery was started.
        TestHost.prepare(TestHost.NO_BOX_IP);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        Intent next = TestHost.nextStarted(activity, 8000);
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Two devices means one for each loopback box; prepare gave the second box the model
        // "HDMI-BOX-2".
        assertEquals(2, DeviceMng.getInstance().getDevices().size());
        assertEquals("HDMI-BOX-2", DeviceMng.getInstance().getDevice(TestHost.SECOND_BOX_IP).getModel());
    }

    @Test
    public void noBoxOnTheLanShowsTheErrorPanel() throws Exception {
        TestHost.prepare(TestHost.NO_BOX_IP);
        // This overrides the discovery address prepare set, so discovery goes to the same empty
        // address as the gateway.
        Const.DISCOVERY_ADDRESS = TestHost.NO_BOX_IP;
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The error panel appears only after discovery gives up, so this waits rather than
        // checking at once.
        assertTrue(TestHost.waitFor(() -> shows(activity, R.id.ll_exception), 8000));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_search).getVisibility());
    }
}
