/*
 * Checks MainActivity's routing: on the first launch it opens FirstActivity and stores a "used"
 * flag, and on later launches it opens SearchActivity. Both launches share one application, so its
 * SharedPreferences carry the flag across.
 */
package com.bratetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Intent launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing the main looper by 2000 ms lets MainActivity's delayed start and finish run.
        // Without it, isFinishing and the started intent would still be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsIntroAndLaterLaunchesSearch() {
        Intent first = launch();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());
        SharedPreferences prefs = org.robolectric.RuntimeEnvironment
                .getApplication().getSharedPreferences("sys", 0);
        // The first launch wrote isUsed into the "sys" preferences, which the second launch reads
        // to skip the intro.
        assertTrue(prefs.getBoolean("isUsed", false));

        Intent later = launch();
        assertEquals(SearchActivity.class.getName(), later.getComponent().getClassName());
    }
}
