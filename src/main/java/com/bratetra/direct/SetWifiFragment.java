/*
 * Shows a form with Wi-Fi name and password fields and cancel and confirm buttons. onCreateView
 * inflates the layout, initView binds the widgets, then setListener attaches the click handlers.
 * That order matters because setListener dereferences the buttons that initView fills.
 */
package com.bratetra.direct;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bratetra.R;

public class SetWifiFragment extends Fragment {

    private EditText edit_ssid,edit_psw;
    private Button btCancel;
    private Button btConfirm;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_wifi, null);
        initView(view);
        setListener();
        return  view;
    }

    public void initView(View view){
        edit_ssid=view.findViewById(R.id.edit_wifi_ssid);
        edit_psw=view.findViewById(R.id.edit_wifi_psw);
        btCancel= view.findViewById(R.id.bt_cancel);
        btConfirm= view.findViewById(R.id.bt_confirm);
    }
    public void setListener(){
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel pops the fragment back stack, returning to whatever was shown before this
                // form.
                getFragmentManager().popBackStack();
            }
        });
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }
}
