/*
 * Feeds three network states to LoginActivity through the ConnectivityManager shadow and reads the
 * toast after each login tap. PlayActivity opens in every case; only the toast differs.
 */
package com.bratetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The network must be set before the activity is built, in case it reads connectivity during
     * setup. A null network means no active network.
     */
    private static String login(NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(network);
        // Clears any toast from a previous call, so a null result means this login showed none.
        ShadowToast.reset();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.bt_login).performClick();
        assertEquals(PlayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginChecksTheNetworkThenOpensPlay() {
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo noSignal = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // Connected Wi-Fi shows no toast. A disconnected network and no network at all each show a
        // different warning text.
        assertNull(login(connected));
        assertEquals("网络连接不可用 无信号", login(noSignal));
        assertEquals("网络连接不可用", login(null));
    }
}
