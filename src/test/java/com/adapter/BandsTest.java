/*
 * Checks the thresholds two adapters use to turn numbers into display: StateAdapter maps a ping
 * delay to a quality label and two progress bars, and JoinWifiActivity's WifiListAdapter maps a
 * signal level to one of four icons. Each test walks values on both sides of every boundary and
 * compares the resulting views with the expected resources.
 */
package com.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bratetra.R;
import com.bratetra.TestHost;
import com.bratetra.direct.JoinWifiActivity;
import com.entity.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The bands the lists draw from numbers: ping delay to quality, and Wi-Fi signal to its icon.
 */
@RunWith(RobolectricTestRunner.class)
public class BandsTest {

    @Test
    public void pingDelayGivesQualityAndProgress() {
        Device device = new Device();
        device.setIp(TestHost.BOX_IP);
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        // A one-item adapter over a single device is enough, because the test drives its row's
        // handler directly.
        StateAdapter adapter = new StateAdapter(Collections.singletonList(device), RuntimeEnvironment.getApplication(), grid);
        StateAdapter.ViewHolder holder = (StateAdapter.ViewHolder) adapter.getView(0, null, grid).getTag();
        // Each row is delay, expected label, expected quality progress: 49 and 50 straddle the
        // high/mid edge, 199 and 200 the mid/low edge.
        int[][] bands = {{49, R.string.net_quality_high, 75}, {50, R.string.net_quality_mid, 75},
                {199, R.string.net_quality_mid, 0}, {200, R.string.net_quality_low, 0}};
        for (int[] band : bands) {
            // The delay in milliseconds is sent as the message's what value.
            holder.handler.sendEmptyMessage(band[0]);
            TestHost.waitFor(() -> false, 0);
            assertEquals(band[0] + "ms", holder.tv_ping_value.getText().toString());
            assertEquals(RuntimeEnvironment.getApplication().getString(band[1]), holder.tv_ping_quality.getText().toString());
            assertEquals(band[2], holder.pro_quality.getProgress());
            // The value bar shows half the delay capped at 100: 49 gives 24, 199 gives 99, 200
            // gives 100.
            assertEquals(Math.min(band[0] / 2, 100), holder.pro_value.getProgress());
        }
    }

    @Test
    public void signalLevelGivesTheWifiIcon() {
        JoinWifiActivity activity = Robolectric.buildActivity(JoinWifiActivity.class).create().get();
        List<JoinWifiActivity.SearchResult> results = new ArrayList<>();
        JoinWifiActivity.WifiListAdapter adapter = activity.new WifiListAdapter(activity, results);
        // Levels pair each edge: -50 is the weakest full level, -51 to -70 high, -71 to -79 mid,
        // and -80 the first low one.
        int[][] bands = {{-50, R.mipmap.wifi_full}, {-51, R.mipmap.wifi_high}, {-70, R.mipmap.wifi_high},
                {-71, R.mipmap.wifi_mid}, {-79, R.mipmap.wifi_mid}, {-80, R.mipmap.wifi_low}};
        ListView parent = new ListView(activity);
        for (int[] band : bands) {
            JoinWifiActivity.SearchResult result = activity.new SearchResult();
            // One result at position 0 is rebuilt for each level, and passing null as the recycled
            // view makes getView inflate a fresh row.
            results.clear();
            results.add(result);
            setLevel(result, band[0]);
            ImageView icon = adapter.getView(0, null, parent).findViewById(R.id.wifi_signal);
            // The icon is compared by the resource id its background drawable was created from.
            assertEquals("level " + band[0], band[1], shadowOf(icon.getBackground()).getCreatedFromResId());
        }
    }

    /**
     * Sets the level field by reflection; any lookup or access failure becomes a test failure.
     */
    private static void setLevel(JoinWifiActivity.SearchResult result, int level) {
        try {
            java.lang.reflect.Field field = JoinWifiActivity.SearchResult.class.getDeclaredField("level");
            field.setAccessible(true);
            field.setInt(result, level);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
