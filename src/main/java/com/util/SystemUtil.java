/*
 * Reads and sets an activity's window brightness as a percentage: 0.37 reads as 37, and setting 50
 * stores 0.5.
 */
package com.util;

import android.app.Activity;
import android.view.WindowManager;

public class SystemUtil {
    public static int getScreenBrightness(Activity activity){
        int value = 0;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        float tmpFloat = lp.screenBrightness * 100;
        // A negative value means the window follows the system brightness; it reads as 50.
        if (tmpFloat < 0) {
            value = 50;
        } else {
            value = Math.round(tmpFloat);
        }
        return value;
    }

    public static void setScreenBrightness(Activity activity, int value){
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = value / 100f;
        activity.getWindow().setAttributes(lp);
    }
}
