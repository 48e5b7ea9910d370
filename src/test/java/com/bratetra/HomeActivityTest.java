/*
 * Walks HomeActivity's three bottom tabs. For each tab it checks the title, each tab's text colour
 * and icon, which tagged fragment is visible and what the add button does. It also checks the rows
 * of the "more" list. The device tab and the state tab share the fragment tagged "state", and only
 * the device tab's add button opens SearchActivity.
 */
package com.bratetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarevex.MoreInfoFragment;
import com.quarevex.StateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Expected text colours for the selected (ON) and unselected (OFF) tab labels, compared as
     * ARGB ints by getCurrentTextColor.
     */
    private static final int ON = 0xff1375ee;
    private static final int OFF = 0xff515162;

    /**
     * colors and icons are in the order state, device, more, matching the texts and images arrays.
     */
    private static void assertTab(HomeActivity activity, int title, int[] colors, int[] icons) {
        assertEquals(activity.getString(title), ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        int[] texts = {R.id.tv_state, R.id.tv_device, R.id.tv_more};
        int[] images = {R.id.iv_state, R.id.iv_device, R.id.iv_more};
        for (int i = 0; i < 3; i++) {
            assertEquals(colors[i], ((TextView) activity.findViewById(texts[i])).getCurrentTextColor());
            assertEquals(icons[i], shadowOf(((ImageView) activity.findViewById(images[i])).getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * Throws NullPointerException if no fragment has that tag, so it is only called for tags
     * already added.
     */
    private static boolean visible(HomeActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).isVisible();
    }

    @Test
    public void tabsSwitchTitleIconsColoursAndFragment() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The activity opens on the device tab, yet the visible fragment is the one tagged
        // "state".
        assertTab(activity, R.string.menu_device, new int[]{OFF, ON, OFF},
                new int[]{R.mipmap.state_off, R.mipmap.device_on, R.mipmap.more_off});
        assertTrue(visible(activity, "state"));

        activity.findViewById(R.id.ll_state).performClick();
        assertTab(activity, R.string.menu_state, new int[]{ON, OFF, OFF},
                new int[]{R.mipmap.state_on, R.mipmap.device_off, R.mipmap.more_off});
        // On the state tab the add button starts nothing, so getNextStartedActivity returns null.
        activity.findViewById(R.id.bt_add).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.ll_more).performClick();
        // The "more" fragment appears asynchronously, so the check waits for it before reading tab
        // state.
        TestHost.waitFor(() -> visible(activity, "more"), 0);
        assertTab(activity, R.string.menu_more, new int[]{OFF, OFF, ON},
                new int[]{R.mipmap.state_off, R.mipmap.device_off, R.mipmap.more_on});
        assertTrue(visible(activity, "more"));
        // The add button is hidden on the "more" tab.
        assertEquals(View.GONE, activity.findViewById(R.id.bt_add).getVisibility());

        activity.findViewById(R.id.ll_device).performClick();
        TestHost.waitFor(() -> visible(activity, "state"), 0);
        assertTab(activity, R.string.menu_device, new int[]{OFF, ON, OFF},
                new int[]{R.mipmap.state_off, R.mipmap.device_on, R.mipmap.more_off});
        assertTrue(visible(activity, "state"));
        // Back on the device tab, the same add button now opens SearchActivity.
        activity.findViewById(R.id.bt_add).performClick();
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreListsVersionQuestionAndSuggestion() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.findViewById(R.id.ll_more).performClick();
        TestHost.waitFor(() -> visible(activity, "more"), 0);
        // The list lives inside the "more" fragment's view, which exists only after the fragment
        // became visible above.
        ListView list = ((MoreInfoFragment) activity.getSupportFragmentManager().findFragmentByTag("more"))
                .getView().findViewById(R.id.listview);
        int[][] rows = {
                {R.mipmap.more_version, R.string.item_info_version_main, R.string.item_info_version_sub},
                {R.mipmap.more_question, R.string.item_question_main, R.string.item_question_sub},
                {R.mipmap.more_sug, R.string.item_sug_main, R.string.item_sug_sub}};
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            // Asks the adapter for a row directly, with no recycled view, so the check does not
            // depend on the list having laid out its children.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i][0], shadowOf(((ImageView) row.findViewById(R.id.item_info_iv)).getDrawable()).getCreatedFromResId());
            assertEquals(activity.getString(rows[i][1]), ((TextView) row.findViewById(R.id.item_tv_main)).getText().toString());
            // Only the first, version row appends "V1.0.3" to its subtitle; the other two
            // subtitles are the plain strings.
            String sub = activity.getString(rows[i][2]) + (i == 0 ? "V1.0.3" : "");
            assertEquals(sub, ((TextView) row.findViewById(R.id.item_tv_sub)).getText().toString());
        }
        // Opening "more" keeps the state fragment registered under its tag instead of removing it.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("state") instanceof StateFragment);
    }
}
