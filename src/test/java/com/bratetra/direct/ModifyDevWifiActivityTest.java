package com.bratetra.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import box.HdmiBox;

@RunWith(RobolectricTestRunner.class)
public class ModifyDevWifiActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.prepare(TestHost.BOX_IP);
        Const.Direct_IP = TestHost.BOX_IP;
    }

    /**
     * Reads the SSID field as the user would see it.
     */
    private static String ssid(ModifyDevWifiActivity activity) {
        return ((TextView) activity.findViewById(R.id.edit_wifi_ssid)).getText().toString();
    }

    private static void fill(ModifyDevWifiActivity activity, String ssid, String psw1, String psw2) {
        ((TextView) activity.findViewById(R.id.edit_wifi_ssid)).setText(ssid);
        ((TextView) activity.findViewById(R.id.edit_psw_1)).setText(psw1);
        ((TextView) activity.findViewById(R.id.edit_psw_2)).setText(psw2);
        activity.findViewById(R.id.bt_confirm).performClick();
    }

    @Test
    public void ssidComesFromConstTheBoxOrThePhone() {
        // A non-empty Current_SSID is used as the first value without asking the box.
        Const.Current_SSID = "Known";
        assertEquals("Known", ssid(Robolectric.buildActivity(ModifyDevWifiActivity.class).setup().get()));

        // With Current_SSID empty the name comes from the box, so this waits; "HDMI_BOX_AP" is
        // also what TestHost.wifi reports, and the AP name is expected to be stored in Const along
        // the way.
        Const.Current_SSID = "";
        ModifyDevWifiActivity activity = Robolectric.buildActivity(ModifyDevWifiActivity.class).setup().get();
        assertTrue(TestHost.waitFor(() -> ssid(activity).equals("HDMI_BOX_AP"), 8000));
        assertEquals(HdmiBox.AP_NAME, Const.AP_WIFI_NAME);

        // Fine location is the first permission the screen asks for; granting it below with the
        // phone now on "PhoneNet" must switch the field to the phone's current SSID.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        WifiInfo phone = ShadowWifiInfo.newInstance();
        shadowOf(phone).setSSID("PhoneNet");
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(phone);
        // Request code 100 is the code this result is delivered with.
        activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("PhoneNet", ssid(activity));
    }

    @Test
    public void emptyFieldsAndMismatchedPasswordsAreRefused() {
        Const.Current_SSID = "Known";
        ModifyDevWifiActivity activity = Robolectric.buildActivity(ModifyDevWifiActivity.class).setup().get();
        // Empty passwords are refused with the "cannot be empty" toast.
        fill(activity, "Known", "", "");
        assertEquals(activity.getString(R.string.tips_param_can_not_null), ShadowToast.getTextOfLatestToast());
        // Two eight-character passwords differing only in the last letter are refused as not
        // matching.
        fill(activity, "Known", "abcdefgh", "abcdefgi");
        assertEquals(activity.getString(R.string.tips_psw_not_same), ShadowToast.getTextOfLatestToast());
        // Neither refusal may show the overlay or send SET_WIFI_MODE to the box.
        assertEquals(View.GONE, activity.findViewById(R.id.rl_hide).getVisibility());
        assertFalse(TestHost.box.commands.contains("SET_WIFI_MODE"));
    }

    @Test
    public void confirmSetsTheHotspotRejoinsAndOpensSearch() {
        Const.Current_SSID = "HDMI_BOX_AP";
        Const.AP_WIFI_NAME = HdmiBox.AP_NAME;
        // Channel "11" is expected to reach the box unchanged, since the form itself sets no
        // channel.
        Const.CURRENT_AP_CHN = "11";
        ModifyDevWifiActivity activity = Robolectric.buildActivity(ModifyDevWifiActivity.class).setup().get();
        // A non-ASCII name checks that the SSID reaches the box as sent.
        fill(activity, "客厅盒子", "newpass88", "newpass88");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_hide).getVisibility());
        // Up to 15 s covers setting the hotspot and rejoining it before the screen closes itself.
        assertTrue(TestHost.waitFor(activity::isFinishing, 15000));
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
        assertEquals("客厅盒子", TestHost.box.apSsid);
        assertEquals("newpass88", TestHost.box.apPass);
        assertEquals("11", TestHost.box.apChn);
    }

    @Test
    public void refusedSettingsShowTheFailureToast() {
        Const.Current_SSID = "HDMI_BOX_AP";
        // "unknown0" is used as an AP name that the box turns down, so the change must fail.
        Const.AP_WIFI_NAME = "unknown0";
        ModifyDevWifiActivity activity = Robolectric.buildActivity(ModifyDevWifiActivity.class).setup().get();
        fill(activity, "Other", "newpass88", "newpass88");
        // The failure toast arrives asynchronously, so the check polls for it.
        assertTrue(TestHost.waitFor(() -> activity.getString(R.string.tips_change_device_wifi_failed)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_hide).getVisibility());
        assertFalse(activity.isFinishing());
        // The screen must not have started another screen, and the box must keep its old SSID.
        assertNull(shadowOf(activity).getNextStartedActivityForResult().intent.getComponent());
        assertEquals("HDMI_BOX_AP", TestHost.box.apSsid);
    }
}
