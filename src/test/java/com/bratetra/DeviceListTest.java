/*
 * Exercises the device grid in HomeActivity, filled from DeviceMng with two boxes served by
 * TestHost. The tests cover names, preview, rename, the restore and delete menu with its confirm
 * dialog, and the ping panel on the state tab. Rows are fetched again after each action because
 * the grid may rebuild its child views.
 */
package com.bratetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.biz.DeviceMng;
import com.entity.Device;
import com.util.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * Built once per test in setUp, after DeviceMng holds both boxes, so the grid shows them from
     * its first layout.
     */
    private HomeActivity activity;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        // Prepared before any device is added or the activity built, because all later steps use
        // the hosts it sets up.
        TestHost.prepare(TestHost.BOX_IP);
        for (String ip : new String[]{TestHost.BOX_IP, TestHost.SECOND_BOX_IP}) {
            Device device = new Device();
            device.setIp(ip);
            // Each entry takes the model currently held by the matching TestHost box, so the names
            // shown match what the box reports.
            device.setModel(ip.equals(TestHost.BOX_IP) ? TestHost.box.model : TestHost.secondBox.model);
            DeviceMng.getInstance().addDevice(device);
        }
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        grid = activity.findViewById(R.id.gridview);
    }

    /**
     * Child views exist only after layout. The wait polls until the grid has more children than
     * position, so getChildAt does not return null.
     */
    private View row(int position) {
        TestHost.waitFor(() -> grid.getChildCount() > position, 0);
        return grid.getChildAt(position);
    }

    /**
     * Throws ClassCastException if the id is not a TextView in that row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens the row's menu, checks it is shown, taps the item and checks the menu hides again. It
     * then confirms the dialog that the item raised. The closing wait's condition never holds, and
     * its result is ignored.
     */
    private void confirmMenuItem(int position, int item) {
        row(position).findViewById(R.id.iv_item_more).performClick();
        assertEquals(View.VISIBLE, row(position).findViewById(R.id.ll_item_oper).getVisibility());
        row(position).findViewById(item).performClick();
        assertEquals(View.GONE, row(position).findViewById(R.id.ll_item_oper).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> false, 0);
    }

    @Test
    public void everyBoxShowsWithPreviewAndRename() {
        // Both boxes added in setUp show, in insertion order.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("HDMI-BOX", text(row(0), R.id.tv_item_name));
        assertEquals("HDMI-BOX-2", text(row(1), R.id.tv_item_name));
        // On the device tab the preview button shows the "click to TV show" text. The ping test
        // checks the text the state tab switches it to.
        assertEquals(activity.getString(R.string.item_click_to_tv_show), text(row(1), R.id.bt_preview));

        row(1).findViewById(R.id.bt_preview).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(TestHost.SECOND_BOX_IP, play.getStringExtra("ip"));

        row(1).findViewById(R.id.iv_item_more).performClick();
        row(1).findViewById(R.id.ll_item_model_set).performClick();
        assertEquals(ModifyModelActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Picking rename stores the row's IP in Const.Current_IP, which ModifyModelActivity reads.
        assertEquals(TestHost.SECOND_BOX_IP, Const.Current_IP);
    }

    @Test
    public void restoreResetsAndRebootsTheBoxAndDeleteRemovesIt() {
        // Restore on row 1 must send SYSTEM_RESET to the second box and reboot it. The entry then
        // leaves both DeviceMng and the grid, whose count drops from 2 to 1.
        confirmMenuItem(1, R.id.ll_item_restore);
        assertTrue(TestHost.waitFor(() -> TestHost.secondBox.rebootCount > 0, 3000));
        assertTrue(TestHost.secondBox.commands.contains("SYSTEM_RESET"));
        assertNull(DeviceMng.getInstance().getDevice(TestHost.SECOND_BOX_IP));
        assertEquals(1, grid.getAdapter().getCount());

        // Clears the dialog left by the restore step, so the next lookup returns the delete
        // dialog.
        ShadowAlertDialog.reset();
        row(0).findViewById(R.id.iv_item_more).performClick();
        row(0).findViewById(R.id.ll_item_del).performClick();
        // Cancelling the delete keeps the box, so the count stays at 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        confirmMenuItem(0, R.id.ll_item_del);
        assertEquals(0, grid.getAdapter().getCount());
        // Delete only removes the entry. Unlike restore, it never reboots the box.
        assertEquals(0, TestHost.box.rebootCount);
    }

    @Test
    public void tvTestTogglesThePingPanelWithRealDelays() {
        // Switching to the state tab turns the preview button into a TV test button and renames
        // the row label.
        activity.findViewById(R.id.ll_state).performClick();
        TestHost.waitFor(() -> false, 0);
        View row = row(0);
        Button test = row.findViewById(R.id.bt_preview);
        assertEquals(activity.getString(R.string.item_click_to_tv_test), test.getText().toString());
        assertEquals(activity.getString(R.string.item_tv_show), text(row, R.id.tv_item_name));
        test.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_ping).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iv_main_icon).getVisibility());
        // The ping value is filled in later, so this polls for up to 5000 ms until the text ends
        // in "ms".
        assertTrue(TestHost.waitFor(() -> text(row, R.id.tv_ping_value).endsWith("ms"), 5000));
        assertEquals(activity.getString(R.string.net_quality_high), text(row, R.id.tv_ping_quality));
        test.performClick();
        assertEquals(View.GONE, row.findViewById(R.id.ll_ping).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_main_icon).getVisibility());
    }
}
