/*
 * Inflates the preview layout, keeps the screen on for the host window and stores the layout's
 * frame container.
 */
package com.quarevex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.dradedex.PreviewView;
import com.bratetra.R;

public class PreviewFragment extends Fragment {
    private FrameLayout m_frameLayout;
    private PreviewView m_surfaceView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, the layout root's own layout params are not applied, and the
        // container argument goes unused.
        View view = inflater.inflate(R.layout.fragment_preview,null);
        // The flag is set on the host activity's window, so it affects the whole activity, not
        // just this fragment.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initView(view);
        return view;
    }

    private void initView(View view) {
        m_frameLayout = view.findViewById(R.id.frameLayout);

    }

}
