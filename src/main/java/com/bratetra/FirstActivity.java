/*
 * Onboarding pager with three full-screen images, a row of three indicator views and two caption
 * texts. Selecting a page highlights the matching indicator, changes the captions, and shows the
 * start button only on the last page. Pressing start opens SearchActivity and closes this screen.
 * The page count must match across three places: the images in getList, the views in listImg, and
 * the caption branches.
 */
package com.bratetra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.util.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

public class FirstActivity extends AppCompatActivity {

    private ViewPager m_vp;
    private Button mbtStart;
    private TextView mtv1;
    private TextView mtv2;
    /**
     * getList appends to this list and returns the same instance, so it must be filled only once.
     */
    private List<View> list = new ArrayList<>();
    /**
     * Indicator views in page order: y1 for page 0 through y3 for page 2.
     */
    private List<View> listImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.with(this).init();
        setContentView(R.layout.activity_first);

        m_vp = findViewById(R.id.vp_pager);
        mbtStart = findViewById(R.id.bt_start);
        mtv1 = findViewById(R.id.tv_text_1);
        mtv2 = findViewById(R.id.tv_text_2);

        mbtStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FirstActivity.this, SearchActivity.class));
                // Finishing means that pressing Back on the search screen does not return to the
                // intro.
                finish();
            }
        });

        ViewPagerAdapter adapter = new ViewPagerAdapter(getList());
        m_vp.setAdapter(adapter);

        listImg = new ArrayList<>();
        listImg.add(findViewById(R.id.y1));
        listImg.add(findViewById(R.id.y2));
        listImg.add(findViewById(R.id.y3));

        // The listener fires only on later page changes. The state of page 0 (indicator, captions,
        // button visibility) therefore comes from the layout.
        m_vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i("TAG", "pageSlect !" + position);
                int size = listImg.size();
                // For example, position 1 sets y2 to focused and sets y1 and y3 to normal. In the
                // focused branch, get(position) is the same view as get(i).
                for (int i = 0; i < size; i++) {
                    if (i == position) {
                        listImg.get(position).setBackgroundResource(R.drawable.y_focused);
                    } else {
                        listImg.get(i).setBackgroundResource(R.drawable.y_normal);
                    }
                }
                // With three indicators, only position 2 shows the button. Every other page hides
                // it with GONE.
                if (position == listImg.size() - 1) {
                    mbtStart.setVisibility(View.VISIBLE);
                } else {
                    mbtStart.setVisibility(View.GONE);
                }

                // A position above 2 would leave the previous captions in place.
                if (position == 0) {
                    mtv1.setText(R.string.activity_first_p0_text1);
                    mtv2.setText(R.string.activity_first_p0_text2);
                } else if (position ==1){
                    mtv1.setText(R.string.activity_first_p1_text1);
                    mtv2.setText(R.string.activity_first_p1_text2);
                } else if (position ==2){
                    mtv1.setText(R.string.activity_first_p2_text1);
                    mtv2.setText(R.string.activity_first_p2_text2);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private List<View> getList() {
        // Three images give three pages, matching the three indicators and the three caption
        // cases.
        int[] image = new int[]{R.mipmap.bg_1, R.mipmap.bg_2, R.mipmap.bg_3};
        for (int i = 0; i < image.length; i++) {
            ImageView image1 = new ImageView(this);
            image1.setImageResource(image[i]);
            // FIT_XY stretches each image to fill the page and ignores its aspect ratio.
            image1.setScaleType(ImageView.ScaleType.FIT_XY);
            list.add(image1);
        }
        return list;
    }
}
