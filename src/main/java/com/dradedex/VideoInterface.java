/*
 * Contract for a media backend. It is set up with a surface, started with a Handler, fed frames
 * through write, told of video and audio format changes through the two change methods, and asked
 * to capture a picture, record, or stop.
 */
package com.dradedex;

import android.os.Handler;
import android.view.Surface;

import com.bratetra.opengl.MyGLSurfaceView;

public interface VideoInterface
{
	/**
	 * 开始一视频
	 */
	public void start(Handler handle);

	/**
	 * 初始化
	 */
	public void InitDecoder(MyGLSurfaceView surface);

	/**
	 * 初始化解码器
	 */
	public void InitDecoder(Surface surface);

	/**
	 * 停止播放
	 */
	public void stop();

	/**
	 * 写入,播放
	 */
	public void write(byte[] data, int size, int frameType, int index, long time);

	/**
	 * 设置额外的参数
	 */
	public void setParam(String key, Object param);


	public void videoChange(int width, int height, int codec, int rate);

	public void audioChange(int sampleRate, int bitrate, int codec, int bitWidth, int channel);

	public void capture(Handler mHandler);

	public void startRecord();


	public void stopRecord();







}
