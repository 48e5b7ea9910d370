/*
 * Base activity that closes itself when the app broadcasts the Direct finish action. A receiver is
 * created in onCreate(Bundle), registered through BroadCastUtil for that single action, and
 * unregistered in onDestroy. Subclasses get this behaviour as long as they call super.onCreate.
 * HomeActivity sends this action each time it resumes.
 */
package com.bratetra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.util.BroadCastUtil;
import com.util.Const;

public class BaseDirectActivity extends AppCompatActivity {

    private FinishActivityRecevier mRecevier;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // The platform Activity version of this overload calls the one-argument onCreate, which is
        // where the receiver is set up.
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("TAG", "BaseHomeActivity action ");
        // The receiver must exist before registration. onDestroy relies on this field to
        // unregister it.
        mRecevier = new FinishActivityRecevier();
        registerFinishReciver();
    }

    private void registerFinishReciver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Const.RECEIVER_ACTION_FINISH_Direct);
        // Registered in onCreate and released in onDestroy, so the receiver stays live while the
        // activity is stopped in the back stack. Other apps can't send it.
        BroadCastUtil.registerFinishActivityReceiver(this, mRecevier, filter);
    }

    @Override
    protected void onDestroy() {
        // The field stays null if onCreate ended before the receiver was created.
        if (mRecevier != null) {
            unregisterReceiver(mRecevier);
        }
        super.onDestroy();
    }

    private class FinishActivityRecevier extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the Direct action finishes the activity. Any other action is only logged.
            if (Const.RECEIVER_ACTION_FINISH_Direct.equals(intent.getAction())) {
                finish();
            }
            Log.i("TAG", "recv action " + intent.getAction());
        }
    }
}
