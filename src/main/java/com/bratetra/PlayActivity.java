/*
 * Runs a full-screen live preview of one box and lets the user capture a still or toggle
 * recording. onCreate resolves the box address into Const.Current_IP, wires the three buttons to
 * the PreviewView, then starts the decoder on a separate thread. Capture and record outcomes come
 * back as messages to mHandler, which turns them into toasts. isRecording and the record button
 * label are shared between the click listener and mHandler, both running on the main thread.
 * onDestroy stops the decoder.
 */
package com.bratetra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dradedex.PreviewView;
import com.util.Const;
import com.util.StatusBarUtils;

/**
 * Live preview of the box at the "ip" extra, else at Const.Direct_IP, with capture and record.
 */
public class PlayActivity extends AppCompatActivity {

    private PreviewView previewView;
    private Button btRecord;
    /**
     * Mirrors the label of btRecord: false shows the record text, true the stop text.
     */
    private boolean isRecording = false;

    /**
     * Shows as toasts the results that MediaCodecView posts.
     */
    private final Handler mHandler = new Handler() {
        // The handler is built with the no-argument constructor while the activity is constructed,
        // so it uses that thread's looper, the main one, and may touch views here.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Const.CAPTURE_SUCC:
                    Toast.makeText(PlayActivity.this, R.string.tips_capture_succ, Toast.LENGTH_SHORT).show();
                    break;
                case Const.CAPTURE_FAILED:
                    Toast.makeText(PlayActivity.this, R.string.tips_capture_failed, Toast.LENGTH_SHORT).show();
                    break;
                case Const.RECORD_SOUND:
                    Toast.makeText(PlayActivity.this, R.string.tips_record_sound, Toast.LENGTH_SHORT).show();
                    break;
                case Const.RECORD_NO_SOUND:
                    Toast.makeText(PlayActivity.this, R.string.tips_record_no_sound, Toast.LENGTH_SHORT).show();
                    break;
                case Const.RECORD_FAILED:
                // Both failure kinds share one toast and reset the toggle, so the next tap starts
                // a new recording instead of trying to stop one.
                case Const.RECORD_INPUT_FAILED:
                    Toast.makeText(PlayActivity.this, R.string.tips_record_failed, Toast.LENGTH_SHORT).show();
                    isRecording = false;
                    btRecord.setText(R.string.record);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.with(this).init();
        setContentView(R.layout.activity_play);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String ip = getIntent().getStringExtra("ip");
        // A launch without the "ip" extra uses Const.Direct_IP.
        Const.Current_IP = ip != null ? ip : Const.Direct_IP;

        previewView = findViewById(R.id.preview_view);
        btRecord = findViewById(R.id.bt_record);
        ImageButton btBack = findViewById(R.id.bt_back);
        Button btCapture = findViewById(R.id.bt_capture);

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewView.capture(mHandler);
            }
        });
        btRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping gives its toast here at once, while a start only gets its toast later
                // through an mHandler message.
                if (isRecording) {
                    previewView.stopRecord();
                    btRecord.setText(R.string.record);
                    Toast.makeText(PlayActivity.this, R.string.tips_record_stop, Toast.LENGTH_SHORT).show();
                } else {
                    previewView.startRecord();
                    btRecord.setText(R.string.record_stop);
                }
                // Flipped after either branch, so a failure message arriving later can set it back
                // to false.
                isRecording = !isRecording;
            }
        });

        // start blocks while the stream runs
        new Thread() {
            @Override
            public void run() {
                // startDecoder also receives mHandler, so messages it posts from this worker land
                // on the main thread.
                previewView.startDecoder(previewView, mHandler);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Stops the decoder before the view is torn down; the worker thread started in onCreate is
        // not joined.
        previewView.stopDecoder();
        super.onDestroy();
    }
}
