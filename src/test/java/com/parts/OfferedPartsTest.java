/*
 * Exercises several public parts of the app through the calls an outside caller would make: a
 * stream session, a channel list adapter, the box command helpers, screen brightness, a scaling
 * layout and four fragments. setUp resets the shared host and points one fresh Device at the
 * loopback box, and the stream and command tests use that Device. Fragments run inside a bare
 * FragmentActivity through host(), and field() reads private Device fields by reflection, to check
 * what the command helpers wrote.
 */
package com.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.adapter.ItemAdapter;
import com.biz.DeviceBiz;
import com.biz.DeviceInterface;
import com.biz.RecordingStreamCallback;
import com.bratetra.PlayActivity;
import com.bratetra.R;
import com.bratetra.TestHost;
import com.bratetra.direct.DeviceDirectFragment;
import com.bratetra.direct.SearchWifiFragment;
import com.bratetra.direct.SetWifiFragment;
import com.entity.Device;
import com.quarevex.PreviewFragment;
import com.util.Const;
import com.util.CustomRelativeLayout;
import com.util.SystemUtil;
import com.util.UiUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import box.HdmiBox;

/**
 * Parts the app offers without calling them itself, each used as a caller would.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferedPartsTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own Device, given its
     * address in setUp.
     */
    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        TestHost.prepare(TestHost.BOX_IP);
        device.setIp(TestHost.BOX_IP);
    }

    /**
     * Commits the fragment into the activity's content view and runs the transaction at once;
     * without executePendingTransactions, getView() could still be null when the test reads it.
     * backStack lets a later pop remove the fragment.
     */
    private static FragmentActivity host(Fragment fragment, boolean backStack) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        androidx.fragment.app.FragmentTransaction transaction =
                activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment);
        if (backStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    /**
     * getDeclaredField searches only the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void deviceBizHandsTheStreamToItsCallback() {
        RecordingStreamCallback callback = new RecordingStreamCallback();
        List<String> events = callback.events;
        boolean[] closed = new boolean[1];
        DeviceBiz biz = new DeviceBiz(RuntimeEnvironment.getApplication());
        biz.setDevice(device);
        biz.setStreamCb(callback);
        // closed[0] is rewritten by every message, so it shows whether the latest message was
        // STREAM_CLOSE.
        biz.openRealTime(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                closed[0] = msg.what == Const.STREAM_CLOSE;
            }
        });
        // Waits until at least one "3:" and one "0:" event has arrived, in any order.
        assertTrue(TestHost.waitFor(() -> events.stream().anyMatch(e -> e.startsWith("3:"))
                && events.stream().anyMatch(e -> e.startsWith("0:")), 5000));
        // Video and audio descriptions must come before any other event, and the first event after
        // them starts with "1:".
        assertEquals("video 320x240 0 25", events.get(0));
        assertEquals("audio 44100 64 2 16 1", events.get(1));
        assertTrue(events.get(2).startsWith("1:"));
        // Closing must end with STREAM_CLOSE on the handler given to openRealTime.
        biz.closeRealTime();
        assertTrue(TestHost.waitFor(() -> closed[0], 5000));
    }

    @Test
    public void itemAdapterMarksCurrentAndPickedChannels() {
        // Current channel "6" and picked channel "11": row 0 shows the auto label, row 1 has no
        // background, and rows 2 and 3 take the current and picked colours.
        Const.CURRENT_AP_CHN = "6";
        ItemAdapter adapter = new ItemAdapter(RuntimeEnvironment.getApplication(), new String[]{"0", "1", "6", "11"});
        adapter.setTempChn("11");
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        TextView auto = (TextView) adapter.getView(0, null, parent);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wifi_chn_auto), auto.getText().toString());
        // Row 0's view is passed back as convertView, so this covers reuse of a recycled row.
        assertNull(adapter.getView(1, auto, parent).getBackground());
        int current = RuntimeEnvironment.getApplication().getColor(R.color.textdisplay);
        int picked = RuntimeEnvironment.getApplication().getColor(R.color.btConfirm);
        assertEquals(current, ((ColorDrawable) adapter.getView(2, null, parent).getBackground()).getColor());
        assertEquals(picked, ((ColorDrawable) adapter.getView(3, null, parent).getBackground()).getColor());
    }

    @Test
    public void deviceInterfaceChangesChannelReadsEncodersResetsAndReboots() throws Exception {
        Const.Direct_IP = TestHost.BOX_IP;
        Const.AP_WIFI_NAME = HdmiBox.AP_NAME;
        // 0 is the success value. The box must keep its SSID and password and change only its
        // channel to "11".
        assertEquals(0, DeviceInterface.changeAPWifiChn("11"));
        assertEquals("11", TestHost.box.apChn);
        assertEquals("HDMI_BOX_AP", TestHost.box.apSsid);
        assertEquals("12345678", TestHost.box.apPass);

        DeviceInterface.getVideoParam(device);
        DeviceInterface.getAudioParam(device);
        // Both lists compare boxed values with equals, so each field must box to Integer or
        // Boolean: a long field would box to Long and never equal 320.
        assertEquals(Arrays.asList(320, 240, 25, 2, true, 44100, 64, 16, 1), Arrays.asList(field(device, "width"),
                field(device, "height"), field(device, "frameRate"), field(device, "audioCodec"), field(device, "audioEnable"),
                field(device, "sample"), field(device, "bitRate"), field(device, "bitWidth"), field(device, "channel")));

        // Reset is expected to put the box channel back to "6".
        DeviceInterface.reset(TestHost.BOX_IP);
        assertEquals("6", TestHost.box.apChn);
        DeviceInterface.reboot(TestHost.BOX_IP);
        assertEquals(1, TestHost.box.rebootCount);
    }

    @Test
    public void brightnessFollowsTheWindow() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The untouched window reads as 50 on a 0 to 100 scale.
        assertEquals(50, SystemUtil.getScreenBrightness(activity));
        // 53 is stored as 0.53 in the window's 0 to 1 screenBrightness and read back as 53.
        SystemUtil.setScreenBrightness(activity, 53);
        assertEquals(0.53f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(53, SystemUtil.getScreenBrightness(activity));
    }

    @Test
    public void customRelativeLayoutScalesChildrenFromTheDesignSizeOnce() {
        // The child asks for 1080 by 1920 with margins of 216 and 384, and a second child asks for
        // MATCH_PARENT width by 2160. Both are checked after each of two measure passes.
        CustomRelativeLayout layout = new CustomRelativeLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1080, 1920);
        params.leftMargin = 216;
        params.topMargin = 384;
        layout.addView(child, params);
        View full = new View(RuntimeEnvironment.getApplication());
        layout.addView(full, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2160));
        UiUtils ui = UiUtils.getInstance(RuntimeEnvironment.getApplication());
        int width = (int) (ui.getWidth() / 2);
        // The second pass must give the same numbers, so sizes already scaled on the first pass
        // are not scaled again.
        for (int pass = 0; pass < 2; pass++) {
            layout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            assertEquals(width, params.width);
            assertEquals(width, child.getMeasuredWidth());
            // Heights and top margins use the vertical factor, and widths and left margins the
            // horizontal one; for example, the margin 216 becomes (int) (216 * getHorValue()).
            assertEquals((int) (1920 * ui.getVerValue()), params.height);
            assertEquals((int) (216 * ui.getHorValue()), params.leftMargin);
            assertEquals((int) (384 * ui.getVerValue()), params.topMargin);
            // MATCH_PARENT is left unscaled and takes the full exact 1000 px width.
            assertEquals(1000, full.getMeasuredWidth());
        }
    }

    @Test
    public void previewFragmentKeepsTheScreenOn() {
        PreviewFragment fragment = new PreviewFragment();
        FragmentActivity activity = host(fragment, false);
        assertTrue(fragment.getView().findViewById(R.id.frameLayout) != null);
        // Only attaching the fragment, without any other call, must turn on FLAG_KEEP_SCREEN_ON
        // for the host window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void deviceDirectFragmentOpensPlayAndHandsJoinToItsHost() {
        DeviceDirectFragment fragment = new DeviceDirectFragment();
        View[] clicked = new View[1];
        // The listener records the view it is given. The join button must reach it, while the play
        // button starts PlayActivity directly.
        fragment.setOnButtonClick(view -> clicked[0] = view);
        FragmentActivity activity = host(fragment, false);
        fragment.getView().findViewById(R.id.bt_direct_play).performClick();
        assertEquals(PlayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        fragment.getView().findViewById(R.id.bt_join_wifi).performClick();
        assertSame(fragment.getView().findViewById(R.id.bt_join_wifi), clicked[0]);
    }

    /**
     * Only SSID and level are set, the two fields the fragment's list is checked on.
     */
    private static ScanResult scan(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        return result;
    }

    @Test
    public void searchWifiFragmentListsThePhoneScanSortedWithSignalIcons() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
        // The blank " " name is dropped, which leaves 3 rows. The levels -50, -75 and -85 give the
        // full, mid and low icons. Alpha, Mid, Zeta is both the alphabetical order and the
        // strongest-first order, so either sort passes.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Zeta", -85), scan(" ", -40), scan("Alpha", -50), scan("Mid", -75)));
        SearchWifiFragment fragment = new SearchWifiFragment();
        host(fragment, false);
        ListView list = fragment.getView().findViewById(R.id.wifi_listview);
        assertEquals(3, list.getAdapter().getCount());
        String[] names = {"Alpha", "Mid", "Zeta"};
        int[] icons = {R.mipmap.wifi_full, R.mipmap.wifi_mid, R.mipmap.wifi_low};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.wifi_name)).getText().toString());
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.wifi_signal)).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void setWifiFragmentCancelLeavesIt() {
        SetWifiFragment fragment = new SetWifiFragment();
        // The back stack entry lets cancel pop the fragment off.
        FragmentActivity activity = host(fragment, true);
        assertTrue(fragment.getView().findViewById(R.id.edit_wifi_ssid) != null);
        fragment.getView().findViewById(R.id.bt_cancel).performClick();
        // Runs the removal cancel queued, so the check below sees its result; either a removal
        // still in progress or a detached fragment passes.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(fragment.isRemoving() || !fragment.isAdded());
    }
}
