package com.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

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

	/** LayoutParams already scaled, so that later measure passes keep their sizes. */
	private final Set<ViewGroup.LayoutParams> scaled =
			Collections.newSetFromMap(new WeakHashMap<ViewGroup.LayoutParams, Boolean>());

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The factors are screen size divided by design size. On a 1080-pixel-wide screen horValue
		// is 0.5, so a 400 px width becomes 200.
		float horValue = UiUtils.getInstance(getContext()).getHorValue();
		float verValue = UiUtils.getInstance(getContext()).getVerValue();
		int cnt = getChildCount();
	    for(int i = 0; i < cnt; i++) {
	    	View child = getChildAt(i);
	    	// Every child must carry RelativeLayout.LayoutParams. Widths and side margins use the
	    	// horizontal factor; heights and top and bottom margins use the vertical one. Each is
	    	// scaled once, before it is measured; match_parent and wrap_content stay.
	    	RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams)child.getLayoutParams();
			if(!scaled.add(lparam)) continue;
			if(lparam.width > 0) lparam.width = (int)(lparam.width*horValue);
			if(lparam.height > 0) lparam.height = (int)(lparam.height*verValue);
	    	lparam.leftMargin = (int)(lparam.leftMargin*horValue);
			lparam.rightMargin = (int)(lparam.rightMargin*horValue);
			lparam.topMargin = (int)(lparam.topMargin*verValue);
			lparam.bottomMargin = (int)(lparam.bottomMargin*verValue);
	    }
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
