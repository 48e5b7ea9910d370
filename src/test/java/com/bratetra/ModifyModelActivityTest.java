/*
 * Renames a box through ModifyModelActivity. A box that answers gets the new model, and the
 * activity shows the success toast and finishes. An IP with no box leaves the Device's model
 * unchanged, and the activity stays open with the failure toast.
 */
package com.bratetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.biz.DeviceMng;
import com.entity.Device;
import com.util.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModifyModelActivityTest {
    /**
     * This same object is registered in DeviceMng, so the asserts see any model change the
     * activity makes to the stored entry.
     */
    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        TestHost.prepare(TestHost.BOX_IP);
        device.setIp(TestHost.BOX_IP);
        device.setModel(TestHost.box.model);
        DeviceMng.getInstance().addDevice(device);
        // ModifyModelActivity looks up the device to rename through Const.Current_IP.
        Const.Current_IP = TestHost.BOX_IP;
    }

    private ModifyModelActivity rename(String model) {
        ModifyModelActivity activity = Robolectric.buildActivity(ModifyModelActivity.class).setup().get();
        EditText edit = activity.findViewById(R.id.edit_model);
        // The form opens with the stored model already filled in.
        assertEquals(device.getModel(), edit.getText().toString());
        edit.setText(model);
        activity.findViewById(R.id.bt_confirm).performClick();
        // The toast arrives after the network round trip, so this waits up to 5000 ms for any
        // toast.
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
        return activity;
    }

    @Test
    public void renameSetsTheModelOnTheBoxAndCloses() {
        ModifyModelActivity activity = rename("客厅");
        assertEquals(activity.getString(R.string.tips_set_model_succ), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals("客厅", TestHost.box.model);
        assertEquals("客厅", device.getModel());
    }

    @Test
    public void renameFailureStaysOnTheForm() {
        // The failure case swaps in an IP where no box listens and keeps only that device in
        // DeviceMng. After the failed rename the stored model must still equal "HDMI-BOX".
        TestHost.box.defaultModel = "HDMI-BOX";
        Const.Current_IP = TestHost.NO_BOX_IP;
        DeviceMng.getInstance().clear();
        device.setIp(TestHost.NO_BOX_IP);
        DeviceMng.getInstance().addDevice(device);
        ModifyModelActivity activity = rename("Bedroom");
        assertEquals(activity.getString(R.string.tips_set_model_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("HDMI-BOX", device.getModel());
    }
}
