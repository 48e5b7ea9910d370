/*
 * A GL surface view that registers itself for its own surface callbacks and passes every decoding,
 * playback, capture and recording call to one VideoInterface, created as a MediaCodecView when the
 * view is built. The view keeps no stream state of its own. Each public method forwards its
 * arguments unchanged, and startDecoder first hands this surface to InitDecoder and only then
 * calls start with the caller's handler.
 */
package com.dradedex;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bratetra.opengl.MyGLSurfaceView;

/**
 * 自定义SurfaceView
 */
public class PreviewView extends MyGLSurfaceView
{



    private VideoInterface videoInterface;
    public SurfaceHolder mHolder;

    private Surface msurface;
    private String mediaType;

    public PreviewView(Context context)
    {
        // Chains to the two-argument constructor with no attributes, so both construction paths
        // run initView exactly once.
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView();
    }

    private void initView()
    {
        //实例化holder
        mHolder = getHolder();

        //给SurfaceView添加状态监听
        mHolder.addCallback(this);
        videoInterface = new MediaCodecView();
        Log.i("TAG", "Preview  initView ");

    }


    public void startDecoder(MyGLSurfaceView surface,Handler mHandler){

       videoInterface.InitDecoder(surface);
       videoInterface.start(mHandler);

    }

    public void stopDecoder(){
        videoInterface.stop();
    }

    /**
     * Only the first size bytes are meant as frame data. This method forwards the array without
     * copying it.
     */
    public void Decode(byte[] data, int size, int frameType, int index, long time) {
        videoInterface.write(data, size, frameType, index, time);
    }

    public void videoChange(int width, int height, int codec, int rate){
      videoInterface.videoChange(width, height, codec, rate);
    }

    public void audioChange(int sampleRate, int bitrate, int codec, int bitWidth, int channel){
        videoInterface.audioChange(sampleRate, bitrate, codec, bitWidth, channel);
    }

    public void capture(Handler mHandler){
        videoInterface.capture(mHandler);
    }

    public void startRecord(){
        videoInterface.startRecord();
    }

    public void stopRecord(){
        videoInterface.stopRecord();
    }


}
