/*
 * Computes screen scale factors against a 2160 by 3840 reference so that layouts can size views
 * proportionally, as CustomRelativeLayout does in onMeasure. The display size is read once into
 * static fields when the singleton is first built and is not refreshed afterwards.
 */
package com.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class UiUtils {
 
	/**
	 * Lazily created singleton. The first Context's application context is kept, and later
	 * arguments are ignored.
	 */
	private static UiUtils instance;
	private Context context;
	
	private static final String DIME_CLASS = "com.android.internal.R$dimen";
	private static float displayMetricsWidth;
	private static float displayMetricsHeight;
	private static final float STANDRD_WIDTH = 2160f;  // 4K屏的宽
	private static final float STANDRD_HEIGHT = 3840f; // 4K屏的高
	
	public static UiUtils getInstance(Context context){
		if(instance == null){
			instance = new UiUtils(context);
		}
		return instance;
	}

    private UiUtils(Context context){
		this.context=context.getApplicationContext();
		WindowManager windowManager =((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		DisplayMetrics displayMetrics = new DisplayMetrics();

		// The static metrics are filled only while either of them is still zero.
		if(displayMetricsHeight == 0 || displayMetricsWidth == 0)
		{
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			displayMetricsWidth = displayMetrics.widthPixels;
			displayMetricsHeight = displayMetrics.heightPixels;
		}
	}
    
    private int getSystemBarHeight(Context context){
    	return getValue(context, DIME_CLASS, "system_bar_height", 48);
    }
    
    /**
     * 通过反射读取系统dimen资源的像素值，失败时返回默认值
     */
    private int getValue(Context context, String className, String dimeName, int defaultValue){
    	try
        {
            Class<?> fClass = Class.forName(className);
            Object object = fClass.newInstance();
            // The field holds a resource id, read through its string form and parsed back to an
            // int before the pixel size lookup.
            int fieldId = Integer.parseInt(fClass.getField(dimeName).get(object).toString());
            return context.getResources().getDimensionPixelSize(fieldId);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return defaultValue;
    }
    
    /**
     * A 1080-pixel-wide screen gives 1080 / 2160 = 0.5, so a layout width of 200 becomes 100.
     */
    public float getHorValue(){
    	return displayMetricsWidth/STANDRD_WIDTH;
    }

    public float getWidth(){ return displayMetricsWidth;}

    public float getHeight(){ return displayMetricsHeight;}
    
	/**
	 * A 1920-pixel-tall screen gives 1920 / 3840 = 0.5.
	 */
	public float getVerValue(){
		return displayMetricsHeight/STANDRD_HEIGHT;
	}
	
}
