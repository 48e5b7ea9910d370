/*
 * Drives DeviceActivity, opened for TestHost.BOX_IP, through Robolectric. One test checks which
 * screen each button opens. The other checks that DeviceActivity and HomeActivity finish each
 * other through broadcast receivers that are registered as not exported.
 */
package com.bratetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.bratetra.direct.JoinWifiActivity;
import com.bratetra.direct.ModifyDevWifiActivity;
import com.util.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

    /**
     * Each call builds a fresh controller with the box IP as the "ip" extra, so the second test
     * can open a new DeviceActivity after the first one finished.
     */
    private static ActivityController<DeviceActivity> device() {
        return Robolectric.buildActivity(DeviceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class).putExtra("ip", TestHost.BOX_IP));
    }

    /**
     * Takes the next started intent off the shadow's queue, so successive calls each see the
     * screen opened by their own click.
     */
    private static String opened(DeviceActivity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void buttonsOpenPlayJoinWifiAndBoxWifi() {
        DeviceActivity activity = device().setup().get();
        // Setting up the activity must have copied the "ip" extra into the global Const.Direct_IP.
        assertEquals(TestHost.BOX_IP, Const.Direct_IP);
        activity.findViewById(R.id.bt_direct_play).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(TestHost.BOX_IP, play.getStringExtra("ip"));
        assertEquals(JoinWifiActivity.class.getName(), opened(activity, R.id.bt_join_wifi));
        assertEquals(ModifyDevWifiActivity.class.getName(), opened(activity, R.id.bt_set_net));
    }

    @Test
    public void deviceAndHomeCloseEachOther() {
        DeviceActivity device = device().setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Creating HomeActivity must finish the open DeviceActivity. The wait gives the finish
        // broadcast up to 1000 ms to arrive.
        TestHost.waitFor(device::isFinishing, 1000);
        assertTrue(device.isFinishing());
        assertFalse(home.isFinishing());

        DeviceActivity second = device().setup().get();
        TestHost.waitFor(home::isFinishing, 1000);
        assertTrue(home.isFinishing());
        assertFalse(second.isFinishing());

        // no other app reaches the finish receivers
        int finishReceivers = 0;
        // Every receiver for either finish action must carry RECEIVER_NOT_EXPORTED. The mask keeps
        // other flags from affecting the comparison.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(Const.RECEIVER_ACTION_FINISH_Home)
                    || receiver.intentFilter.hasAction(Const.RECEIVER_ACTION_FINISH_Direct)) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
                finishReceivers++;
            }
        }
        // Three such receivers exist at this point: two DeviceActivity instances and one
        // HomeActivity, as created above.
        assertEquals(3, finishReceivers);
    }
}
