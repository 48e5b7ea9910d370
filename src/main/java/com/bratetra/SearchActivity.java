package com.bratetra;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.util.StatusBarUtils;

/**
 * Hosts SearchFragment (in the layout), which finishes this screen after opening the next one.
 */
public class SearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.with(this).init();
        setContentView(R.layout.activity_search);
    }
}
