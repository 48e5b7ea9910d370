/*
 * Main tabbed screen with three bottom tabs: state, device and more. Two fragments share the
 * content frame. StateFragment serves both the state and device tabs, switched with changeMode.
 * MoreInfoFragment serves the more tab. Tabs switch by hiding and showing these fragments rather
 * than replacing them, and currentState stops repeated taps from reapplying the same tab. On each
 * resume it broadcasts the Direct finish action; as a BaseHomeActivity, it is closed when
 * DeviceActivity resumes.
 */
package com.bratetra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quarevex.MoreInfoFragment;
import com.quarevex.StateFragment;
import com.util.BroadCastUtil;
import com.util.Const;
import com.util.StatusBarUtils;

import java.util.ArrayList;

public class HomeActivity extends BaseHomeActivity implements View.OnClickListener {

    /**
     * Tab ids. STATE_STATE and STATE_DEVICE are also passed to StateFragment.changeMode as the
     * mode.
     */
    private static final int STATE_STATE = 1;
    private static final int STATE_DEVICE = 2;
    private static final int STATE_MORE = 3;

    /**
     * Opaque ARGB colours for the tab label text, with ON used for the selected tab.
     */
    private static final int COLOR_ON = 0xff1375ee;
    private static final int COLOR_OFF = 0xff515162;


    private FrameLayout ly_content;
    private LinearLayout ll_state;
    private TextView tv_state;
    private ImageView iv_state;
    private LinearLayout ll_device;
    private TextView tv_device;
    private ImageView iv_device;
    private LinearLayout ll_more;
    private TextView tv_more;
    private ImageView iv_more;
    private ImageButton ib_add;
    private TextView tv_title;

    //Fragment manager
    private FragmentManager fm;
    //Collection of all fragment pages
    private ArrayList<Fragment> fs;

    /**
     * Starts on the device tab. onCreate sets no tab colours or mode, so the initial look comes
     * from the layout and the fragment's own defaults.
     */
    private int currentState =STATE_DEVICE; //currently selected tab

    private StateFragment fg_state;
    private MoreInfoFragment fg_more;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The super call registers the Home finish receiver.
        super.onCreate(savedInstanceState);
        StatusBarUtils.with(this).init();
        setContentView(R.layout.activity_home);
        setViews();
        setListener();
        fm = getSupportFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();
        // After recreation, the fragment manager restores fragments under these tags. Removing
        // them before adding new ones keeps a single "state" and a single "more" fragment in the
        // frame.
        Fragment f1 = fm.findFragmentByTag("state");
        if (f1 != null) {
            transaction.remove(f1);
        }
        Fragment f2 = fm.findFragmentByTag("more");
        if (f2 != null) {
            transaction.remove(f2);
        }
        Log.i("TAG", "home activity on create " + transaction.isEmpty() + f1 +" "+f2);

        fg_state = new StateFragment();
        fg_more = new MoreInfoFragment();

        // Both fragments go into the same container. fg_state stays visible and fg_more is hidden,
        // which matches the starting device tab.
        transaction.add(R.id.ly_content,fg_state,"state");
        transaction.add(R.id.ly_content,fg_more,"more");
        transaction.hide(fg_more);
        transaction.commit();
    }

    private void setViews() {
        ly_content = findViewById(R.id.ly_content);
        ib_add = findViewById(R.id.bt_add);
        tv_title = findViewById(R.id.tv_title);

        ll_state = findViewById(R.id.ll_state);
        ll_device = findViewById(R.id.ll_device);
        ll_more = findViewById(R.id.ll_more);

        iv_state = findViewById(R.id.iv_state);
        iv_device = findViewById(R.id.iv_device);
        iv_more = findViewById(R.id.iv_more);

        tv_state = findViewById(R.id.tv_state);
        tv_device = findViewById(R.id.tv_device);
        tv_more = findViewById(R.id.tv_more);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("TAG", "send to close activity direct");
        // This closes any Direct activity, such as DeviceActivity, that is still in the back
        // stack.
        BroadCastUtil.sendFinishActivityBroadcast(this,Const.RECEIVER_ACTION_FINISH_Direct);
    }

    public void setListener() {
        ll_state.setOnClickListener(this);
        ll_device.setOnClickListener(this);
        ll_more.setOnClickListener(this);
        ib_add.setOnClickListener(this);
    }

    //Change the width and height of a view
    public static void setViewLayoutParams(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams.height != height || layoutParams.width != width) {
            layoutParams.width = width;
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shows the state fragment and switches it to the given mode.
     * @param index
     */

    public void switchMode(int index) {
        // The more tab hides the add button, so returning to a state or device tab shows it again.
        ib_add.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = fm.beginTransaction();
       transaction.hide(fg_more);
       transaction.show(fg_state);
       transaction.commit();
        Log.i("TAG", "home activity  ");
        // changeMode is called on the fragment directly, so it runs now, while the hide/show
        // transaction is applied later.
        fg_state.changeMode(index);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bt_add: {
                // The add button acts only on the device tab. On the state tab it is visible but
                // does nothing.
                if (currentState != STATE_DEVICE) {
                    return;
                }
                Intent intent = new Intent(HomeActivity.this, SearchActivity.class);
                startActivity(intent);
            }
            break;

            case R.id.ll_state:
                // Tapping the current tab again changes nothing. currentState is set either way.
                if (currentState != STATE_STATE) {
                    tv_device.setTextColor(COLOR_OFF);
                    iv_device.setImageResource(R.mipmap.device_off);

                    tv_more.setTextColor(COLOR_OFF);
                    iv_more.setImageResource(R.mipmap.more_off);

                    tv_state.setTextColor(COLOR_ON);
                    iv_state.setImageResource(R.mipmap.state_on);
                    tv_title.setText(R.string.menu_state);
                    switchMode(STATE_STATE);
                }
                currentState = STATE_STATE;
                break;

            case R.id.ll_device:
                if (currentState != STATE_DEVICE) {
                    tv_state.setTextColor(COLOR_OFF);
                    iv_state.setImageResource(R.mipmap.state_off);

                    tv_more.setTextColor(COLOR_OFF);
                    iv_more.setImageResource(R.mipmap.more_off);

                    tv_device.setTextColor(COLOR_ON);
                    iv_device.setImageResource(R.mipmap.device_on);
                    tv_title.setText(R.string.menu_device);

                    // For example, going from more to device: the state and more labels are
                    // dimmed, device is highlighted, the title changes, and switchMode(2) hides
                    // fg_more, shows fg_state and sets device mode.
                    switchMode(STATE_DEVICE);
                }
                currentState = STATE_DEVICE;
                break;

            case R.id.ll_more:
                if (currentState != STATE_MORE) {
                    tv_state.setTextColor(COLOR_OFF);
                    iv_state.setImageResource(R.mipmap.state_off);

                    tv_device.setTextColor(COLOR_OFF);
                    iv_device.setImageResource(R.mipmap.device_off);

                    tv_more.setTextColor(COLOR_ON);
                    iv_more.setImageResource(R.mipmap.more_on);

                    tv_title.setText(R.string.menu_more);
                    ib_add.setVisibility(View.GONE);

                    // This tab does not use switchMode, so StateFragment keeps its last mode.
                    // Switching back to a state or device tab sets the mode again.
                    FragmentTransaction transaction = fm.beginTransaction();
                    Log.i("TAG", "home activity switchMode  more ");

                    transaction.hide(fg_state);
                    transaction.show(fg_more);

                    transaction.commit();
                }
                currentState = STATE_MORE;
                break;
        }
    }

    private void hideAllFragment(FragmentTransaction transaction) {
    }


}
