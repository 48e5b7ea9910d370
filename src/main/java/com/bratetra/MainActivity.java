/*
 * Splash screen that shows its layout for 2000 ms, then picks the next screen. The "isUsed" flag
 * in the "sys" preferences decides the route. On the first launch it sets the flag and opens the
 * FirstActivity intro; on later launches it goes straight to SearchActivity.
 */
package com.bratetra;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.util.StatusBarUtils;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.with(this).init();
        setContentView(R.layout.activity_main);

        // This Handler is created on the main thread in onCreate, so run executes on the UI thread
        // after 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                goNextPager();
            }
        },2000);
    }

    private void goNextPager() {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences preferences = getSharedPreferences("sys", 0);
        if(preferences.getBoolean("isUsed",false)) {
            startActivity(new Intent(this,SearchActivity.class));
            finish();
        } else {
            // The flag is written before the intro opens, so the intro appears once even if the
            // user leaves it partway.
            rememberState(preferences);
            startActivity(new Intent(this, FirstActivity.class));
            finish();
        }
    }

    private void rememberState(SharedPreferences preferences) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("isUsed",true);
        // commit writes synchronously. Its boolean result is not checked.
        edit.commit();
    }
}
