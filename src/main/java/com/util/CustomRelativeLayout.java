package com.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that scales each child's size and margins from a 2160x3840 design to the current
 * screen.
 */
public class CustomRelativeLayout extends RelativeLayout {

	public CustomRelativeLayout(Context context) {
		super(context);
	}
	
	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The factors are screen size divided by design size. On a 1080-pixel-wide screen horValue
		// is 0.5, so a 400 px width becomes 200.
		float horValue = UiUtils.getInstance(getContext()).getHorValue();
		float verValue = UiUtils.getInstance(getContext()).getVerValue();
		int cnt = getChildCount();
	    for(int i = 0; i < cnt; i++) {
	    	View child = getChildAt(i);
	    	// Every child must carry RelativeLayout.LayoutParams. Widths and side margins use the
	    	// horizontal factor; heights and top and bottom margins use the vertical one.
	    	RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams)child.getLayoutParams();
			lparam.width = (int)(lparam.width*horValue);
			lparam.height = (int)(lparam.height*verValue);
	    	lparam.leftMargin = (int)(lparam.leftMargin*horValue);
			lparam.rightMargin = (int)(lparam.rightMargin*horValue);
			lparam.topMargin = (int)(lparam.topMargin*verValue);
			lparam.bottomMargin = (int)(lparam.bottomMargin*verValue);
	    }
	}
}
