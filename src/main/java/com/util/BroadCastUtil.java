package com.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class BroadCastUtil {
    /**
     * Sends a bare broadcast carrying only the action string, with no extras.
     */
    public static void sendFinishActivityBroadcast(Context context, String action) {
        Intent in = new Intent(action);
        context.sendBroadcast(in);
    }

    /**
     * Registers a finish receiver that only this app can reach: not exported from Android 13 on,
     * and behind the app's own signature permission before that.
     */
    public static void registerFinishActivityReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, context.getPackageName() + ".FINISH_PERMISSION", null);
        }
    }
}
