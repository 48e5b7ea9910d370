package com.util;

import android.content.Context;
import android.content.Intent;

public class BroadCastUtil {
    /**
     * Sends a bare broadcast carrying only the action string, with no extras.
     */
    public static void sendFinishActivityBroadcast(Context context, String action) {
        Intent in = new Intent(action);
        context.sendBroadcast(in);
    }
}
