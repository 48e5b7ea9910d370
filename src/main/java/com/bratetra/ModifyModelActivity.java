/*
 * Screen for renaming the model of the device at Const.Current_IP. The text field is prefilled
 * from the device cached in DeviceMng. Confirm sends the new name with
 * DeviceInterface.setDeviceModel on a background thread; on success it also updates the cached
 * Device. The result goes to mHandler as a message code: 0 shows a success toast and closes the
 * screen, 1 shows a failure toast and stays.
 */
package com.bratetra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.biz.DeviceInterface;
import com.biz.DeviceMng;
import com.entity.Device;
import com.util.Const;
import com.util.StatusBarUtils;

public class ModifyModelActivity extends AppCompatActivity {

    private EditText editText;
    /**
     * 返回按钮
     */
    private ImageButton btback;

    /**
     * 按钮
     */
    private Button btConfirm;

    /**
     * Created during field setup on the main thread, so handleMessage runs on the UI thread and
     * can show toasts and call finish.
     */
    private Handler mHandler  = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    Toast.makeText(ModifyModelActivity.this,R.string.tips_set_model_succ,Toast.LENGTH_SHORT).show();
                    finish();
                }
                // This break keeps the success case from falling into the failure toast.
                break;
                case 1: {
                    Toast.makeText(ModifyModelActivity.this,R.string.tips_set_model_failed,Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.with(this).init();
        setContentView(R.layout.activity_modify_model);

        btback = findViewById(R.id.bt_back);
        btConfirm = findViewById(R.id.bt_confirm);
        editText = findViewById(R.id.edit_model);

        // If no device is cached for this IP, the field starts empty.
        Device device = DeviceMng.getInstance().getDevice(Const.Current_IP);
        if (device != null) {
            editText.setText(device.getModel());
        }

        btback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read on the UI thread before the worker starts. It is final so the
                // thread can capture it.
                final String newModelName = editText.getText().toString();
                // The device call runs off the main thread. Each tap starts a new thread and sends
                // its own request.
                new Thread(){
                    @Override
                    public void run() {
                        if (DeviceInterface.setDeviceModel(Const.Current_IP,newModelName)) {
                            // The device is looked up again, so the update reaches whatever entry
                            // DeviceMng holds when the call succeeds.
                            Device device = DeviceMng.getInstance().getDevice(Const.Current_IP);
                            if (device != null) {
                                device.setModel(newModelName);
                            }

                            mHandler.sendEmptyMessage(0);
                        } else {
                            mHandler.sendEmptyMessage(1);
                        }
                    }
                }.start();

            }
        });

    }
}
