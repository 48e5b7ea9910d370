/*
 * Checks the three-page intro pager in FirstActivity. On each page it checks which dot is
 * highlighted, the two texts and the start button's visibility. Tapping start opens SearchActivity
 * and finishes the intro.
 */
package com.bratetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    /**
     * Returns the drawable resource the view's background was inflated from, so backgrounds can be
     * compared by resource id.
     */
    private static int background(FirstActivity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * dot is the index of the one dot expected to be focused; the other two must be normal. button
     * is a View visibility constant, not a resource id.
     */
    private static void assertPage(FirstActivity activity, int dot, int text1, int text2, int button) {
        int[] dots = {R.id.y1, R.id.y2, R.id.y3};
        for (int i = 0; i < dots.length; i++) {
            assertEquals(i == dot ? R.drawable.y_focused : R.drawable.y_normal, background(activity, dots[i]));
        }
        assertEquals(activity.getString(text1), ((TextView) activity.findViewById(R.id.tv_text_1)).getText().toString());
        assertEquals(activity.getString(text2), ((TextView) activity.findViewById(R.id.tv_text_2)).getText().toString());
        // The start button shows only on the last page: GONE on pages 0 and 1, VISIBLE on page 2.
        assertEquals(button, activity.findViewById(R.id.bt_start).getVisibility());
    }

    @Test
    public void pagesMoveDotsTextsAndTheStartButton() {
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.vp_pager);
        // Exactly three pages, matching the three dots checked in assertPage.
        assertEquals(3, pager.getAdapter().getCount());
        assertPage(activity, 0, R.string.activity_first_p0_text1, R.string.activity_first_p0_text2, View.GONE);

        pager.setCurrentItem(1);
        assertPage(activity, 1, R.string.activity_first_p1_text1, R.string.activity_first_p1_text2, View.GONE);
        pager.setCurrentItem(2);
        assertPage(activity, 2, R.string.activity_first_p2_text1, R.string.activity_first_p2_text2, View.VISIBLE);

        activity.findViewById(R.id.bt_start).performClick();
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The intro finishes when start is tapped, so going back does not return to it.
        assertTrue(activity.isFinishing());
    }
}
