/*
 * Receives a framed audio/video stream over TCP from the device at Const.Current_IP, splits it
 * into frames, decodes video with MediaCodec for an OpenGL view and AAC audio for an AudioTrack,
 * and can also mux the raw frames into an MP4 or save one decoded frame as a JPEG. openRealtime
 * runs on the thread that calls start and fills a CircleByteBuffer; readBufferThread parses frame
 * headers from it and sends media frames to write and metadata frames to videoChange and
 * audioChange, which rebuild the decoder and the audio player. write feeds the video decoder
 * directly and queues audio and recording data, which worker threads started by videoChange,
 * startAudio and startRecord drain. Threads coordinate through boolean flags and locks on the
 * string literals "start", "PLAY", "bufferOper" and "record". write does nothing until a video
 * metadata frame has made videoChange configure the decoder and set isDecodeReady.
 */
package com.dradedex;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.rennera.TcpInterface;
import com.biz.DeviceInterface;
import com.entity.StreamData;
import com.example.aacdecodesdk.AACUtils;
import com.bratetra.opengl.MyGLSurfaceView;
import com.util.CircleByteBuffer;
import com.util.Const;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * One instance owns the decoder, muxer and audio player, but the frame queues are static, so every
 * instance shares them.
 */
public class MediaCodecView implements VideoInterface {

    /**
     * Set by videoChange from the metadata codec field; startRecord compares it with
     * Const.Codec_H265 to choose which codec-specific data to extract for the MP4 track.
     */
    private int mCodecKind = -1;// 编码后的格式：1为H265，其他为H264

    /**
     * Holds at most 20 decoded frames; render uses offer, so a full queue drops the new frame and
     * logs instead of blocking the decoder.
     */
    private static final ArrayBlockingQueue<byte[]> mRenderData = new ArrayBlockingQueue<>(20);// 显示数据队列

    /**
     * Capacity of the reassembly ring buffer, also the largest frame size readBufferThread accepts
     * from a header.
     */
    private static final int STREAM_BUFFER_SIZE = 2 * 1024 * 1024;// 拼包缓存大小

    /**
     * Overwritten by videoChange for each stream and reused as the MIME type of the MP4 video
     * track.
     */
    private String videoMimeType = "video/hevc";//编码格式  HEVC ：H265  AVC ：H264
    private String audioType = "audio/mp4a-latm";//编码格式  AAC

    private MediaCodec mediaCodec;
    private Surface surface;
    private MyGLSurfaceView glSurfaceView;
    private Handler mParantHandler;
    private MediaMuxer mediaMuxer;// 生成MP4
    private int videoTrackIndex;
    private int audioTrackIndex;
    private boolean isCapture = false;
    /**
     * Wraps the single decoded frame render copies when a capture is pending; the capture thread
     * reads it and then clears it.
     */
    private ByteBuffer capturebuffer;

    /**
     * Filled from metadata frames; mVideoFrameRate also decides in audioChange whether audio
     * playback starts.
     */
    private int mVideoFrameRate = 0;
    private int mHeight = 0;
    private int mWidth = 0;
    private int mSample = 0;
    private int mBitrate = 0;
    private int mBitWidth = 0;
    private int mChannel = 0;

    private AudioTrack audioTrack;
    private MediaCodec audioCodec;
    /**
     * True from startRecord until stopRecord or a muxer error; write copies frames into the MP4
     * queue only while it is set.
     */
    public boolean isRecordOk = false;
    public boolean isPlay = false;
    private boolean isFirstAudioOk = false;
    /**
     * True only after videoChange has configured and started the decoder; write returns early
     * while it is false.
     */
    private boolean isDecodeReady = false;
    private boolean isRecord;

    private static final int CACHE_BUFFER_SIZE = 25;
    /**
     * offer in write drops new frames once 25 are waiting, so a slow muxer loses frames instead of
     * blocking decoding.
     */
    private static final ArrayBlockingQueue<StreamData> mMp4InputDatasQueue = new ArrayBlockingQueue<>(CACHE_BUFFER_SIZE);//提供mp4输入数据队列
    /**
     * Holds up to 10 undecoded audio frames for audioRenderV3; extra frames are dropped by offer.
     */
    private static final ArrayBlockingQueue<StreamData> mAudioInputDatasQueue = new ArrayBlockingQueue<>(10);// 传输数据队列

    private long startPts = 0;
    private long startPTS = 0;
    private long startMs = 0;
    private long m_currentYuvTime = 0;

    /**
     * Number of writeFile calls still allowed; 600 calls are written before the file is closed.
     */
    private long fileTime = 10 * 60l;
    private boolean isFileWrite = false;
    private FileOutputStream fos;
    private long mrecvSize = 0;

    /**
     * 初始化解码器
     *
     * @param surface
     */
    @Override
    public void InitDecoder(Surface surface) {
        // Stores the surface; videoChange configures the codec without a surface, so decoded
        // frames are read back as ByteBuffers by render.
        this.surface = surface;
    }

    @Override
    public void InitDecoder(MyGLSurfaceView surfaceView) {
        // Must be set before the first video metadata arrives, because videoChange and the display
        // thread call this view.
        this.glSurfaceView = surfaceView;
    }

    private long mLastVideoTime = 0;
    private long mp4Basetime = 0;
    private boolean isRender = false;

    private int m_key_color_format;

    /**
     * Starts playback of the realtime stream.
     */
    @Override
    public void start(Handler parentHandler) {
        // Sets isPlay before starting the parser thread, whose loop exits as soon as the flag is
        // false; a new ring buffer is created on every start.
        synchronized ("start") {
            isPlay = true;
            mParantHandler = parentHandler;
            //---新流
            buffer = new CircleByteBuffer(STREAM_BUFFER_SIZE);
            new Thread() {
                public void run() {
                    readBufferThread();
                }
            }.start();
        }
        // Blocks the calling thread in the connect/read loop until stop clears isPlay, so start
        // does not return while playing.
        openRealtime();
    }

    @Override
    public void stop() {
        // Clearing isPlay first lets the receive and parse loops end; isDecodeReady is cleared
        // under the PLAY lock so write cannot reach mediaCodec while it is released.
        synchronized ("start") {
            isPlay = false;
            // the decoder is released only between two writes, as videoChange does
            synchronized ("PLAY") {
                isDecodeReady = false;
                stopVideo();
            }
            stopAudio();
            stopRecord();
        }
    }

    /**
     * Clearing isRender ends the render and display loops, and the 100 ms sleep gives them time to
     * leave before the codec is stopped. It always calls stopRecord, so any recording ends
     * whenever the decoder is torn down, including on each video metadata change.
     */
    public void stopVideo() {
        if (isRender) {
            isRender = false;
            mRenderData.clear();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (null != mediaCodec) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
        stopRecord();
    }

    /**
     * Writes frames to a timestamped .h264 file under the app's Movies folder, opening it lazily
     * on the first call. If opening fails, fileTime is set to 0 so later calls return at once
     * instead of retrying.
     */
    public void writeFile(byte[] data, int size) {
        if (fileTime <= 0){
            return;
        }
        if (!isFileWrite){
            try {
                String filename = "file_"+new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date())+".h264";
                fos = new FileOutputStream("/storage/emulated/0/Android/data/com.bratetra/files/Movies/"+filename);
            }catch (Exception e){
                e.printStackTrace();
                fileTime = 0;// 文件打不开则不再写
                return;
            }
            isFileWrite = true;
        }
        try {
            fos.write(data);
            // Counts down only after a successful write; when it reaches zero the stream is closed
            // and the check above stops further calls.
            fileTime--;
            if (fileTime == 0){
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //---拼包
    private CircleByteBuffer buffer;

    /**
     * Parser loop: writeSize 0 means searching for a header, a nonzero value means waiting for
     * that many payload bytes. headline is a four-byte ring window over the last bytes read, with
     * tmppos as the next slot to fill. After the marker the header holds one byte whose high
     * nibble is the frame type, three skipped bytes, an int payload size, an int frame index and a
     * long timestamp.
     */
    public void readBufferThread() {
        byte[] headline = new byte[]{0, 0, 0, 0};
        int tmppos = 0;
        int writeSize = 0;
        int optCode = 0;
        long ltime = 0;
        int index = 0;
        int lastIndex = 0;
        while (isPlay) {
            //---判断包头
            synchronized ("bufferOper") {
                // Waits until the pending payload and at least 100 bytes are buffered; a 60-byte
                // frame therefore waits until 40 more bytes have arrived.
                if (buffer.getReadableBytes() < writeSize || buffer.getReadableBytes() < 100) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                if (writeSize == 0) {
                    // Each pass takes one byte; requiring more than 20 readable bytes means that
                    // after the last marker byte at least 20 remain for the header fields (1 + 3 +
                    // 4 + 4 + 8).
                    while (buffer.getReadableBytes() > 20) {
                        headline[tmppos] = buffer.fetchData(1)[0];
                        tmppos = (tmppos + 1) % 4;
                        // 包头标记 0x20 0x05 0x16 0x20
                        if (headline[(tmppos) % 4] == 0x20 && headline[(tmppos + 1) % 4] == 0x05 && headline[(tmppos + 2) % 4] == 0x16 && headline[(tmppos + 3) % 4] == 0x20) {
                            // The shift sign-extends the byte, but the mask keeps only the high
                            // nibble: 0x93 gives type 9.
                            optCode = (buffer.fetchData(1)[0] >> 4) & 0xf;
                            buffer.fetchData(3);// 跳过3个字节
                            writeSize = buffer.fetchInt();
                            index = buffer.fetchInt();
                            ltime = buffer.fetchLong();
                            // Only forward gaps are logged; a repeated, backward or wrapped index
                            // is accepted silently.
                            if (index - lastIndex > 1) {
                                Log.i("TAG", "lost frame from " + lastIndex + " to " + index + " time=" + ltime);
                            }
                            lastIndex = index;
                            // The window is zeroed so the marker just matched cannot match again
                            // with stale bytes.
                            tmppos = 0;
                            headline[0] = 0;
                            headline[1] = 0;
                            headline[2] = 0;
                            headline[3] = 0;
                            // A rejected size sends the parser back to header search, so the bytes
                            // that follow are scanned for the next marker.
                            if (writeSize <= 0 || writeSize > STREAM_BUFFER_SIZE) {
                                Log.i("TAG", "invalid frame size " + writeSize);
                                writeSize = 0;
                            }
                            break;
                        }
                    }
                } else {
                    // The wait above guarantees writeSize bytes are readable here.
                    byte[] data = buffer.fetchData(writeSize);
                    if (optCode != Const.FrameType_Meta) {// 不是媒体信息
                        write(data, writeSize, optCode, index, ltime);
                    } else {//---媒体信息
                        // Bit 0 of byte 0 flags video information in bytes 4 to 9.
                        if (data.length >= 10 && (data[0] & 0x01) == 1) {// Video information.
                            int width = 0;
                            int height = 0;
                            int vcodec = 0;
                            int frameRate = 0;
                            // Width and height are little-endian 16-bit values: bytes 0x80 0x07
                            // give 1920, 0x38 0x04 give 1080.
                            width = (width & 0xff00) | (data[4] & 0xff);
                            width = (width & 0x00ff) | (data[5] << 8 & 0xff00);
                            height = (height & 0xff00) | (data[6] & 0xff);
                            height = (height & 0x00ff) | (data[7] << 8 & 0xff00);
                            // The codec is the low nibble of byte 8; the frame rate has six bits,
                            // its low four from the high nibble of byte 8 and bits 4 and 5 from
                            // the low two bits of byte 9, so 0xE1 then 0x01 gives codec 1 and rate
                            // 14 + 16 = 30.
                            vcodec = vcodec | (data[8] & 0x0f);
                            frameRate = (frameRate & 0xff00) | (data[8] >> 4 & 0x0f);
                            frameRate = (frameRate & 0x00ff) | ((data[9] & 0x03) << 4);
                            Log.i("TAG", "width:" + width +" height:" + height+"codec:" + vcodec + " rate:" + frameRate);
                            videoChange(width, height,vcodec, frameRate);
                        }
                        // Bit 1 of byte 0 flags audio information in bytes 12 to 17, which needs
                        // at least 18 bytes.
                        if (data.length >= 18 && ((data[0] >> 1) & 0x01) == 1) {// Audio information.
                            int sampleRate = 0;
                            int audioKbps = 0;
                            int acodec = 0;
                            int bitWidth = 0;
                            int channel = 0;
                            // Sample rate and kbps are little-endian 16-bit values: 0x80 0x3E
                            // gives 16000.
                            sampleRate = (sampleRate & 0xff00) | (0x000000ff & data[12]);
                            sampleRate = (sampleRate & 0x00ff) | (data[13] << 8 & 0xff00);
                            audioKbps = (audioKbps & 0xff00) | (0x000000ff & data[14]);
                            audioKbps = (audioKbps & 0x00ff) | (data[15] << 8 & 0xff00);
                            // The codec is the low nibble of byte 16; the bit width takes the high
                            // nibble of byte 16 plus the low two bits of byte 17 as bits 4 and 5,
                            // so 0x00 then 0x01 gives 16; the channel count is bits 2 and 3 of
                            // byte 17.
                            acodec = (acodec & 0xf0) | (data[16] & 0x0f);
                            bitWidth = (bitWidth & 0xf0) | (data[16] >> 4 & 0x0f);
                            bitWidth = (bitWidth & 0x0f) | ((data[17] & 0x03) << 4);
                            channel = (channel & 0x03) | (data[17] >> 2 & 0x03);
                            Log.i("TAG", "sample:" + sampleRate + " bitrate:"+ audioKbps+" codec:" +acodec+" bitwidth:" + bitWidth+" channel:" + channel);
                            audioChange(sampleRate, audioKbps,  acodec, bitWidth, channel);
                        }
                    }
                    // After any payload the parser returns to header search.
                    writeSize = 0;
                    optCode = 0;
                }
            }
        }
    }

    /**
     * The outer loop reconnects after any read failure or video timeout; the inner loop copies
     * data into the ring buffer in chunks of up to 4 KiB until isPlay is cleared.
     */
    public void openRealtime() {
        while (isPlay) {
            int chn = 0;
            int stream = 0;
            int trans = 0;
            int size = 0;
            String header = String.format("%s HDMI/1.0\r\nAUTHORIZATION: BASIC %s\r\nAUTHORIZATION: BASIC\r\nCHN:%d\r\nSTREAM:%d\r\nTRANSPORT:%d\r\nCONTENT-LENGTH:%d\r\n\r\n", "PLAY", "LAY HDMI/1.0", chn, stream, trans, size);
            byte[] headerParm = header.getBytes();
            Log.i("TAG", "start to send and wait to recv stream "+Const.Current_IP);
            // A negative handle means the connect failed; the loop waits one second and tries
            // again.
            int socketHand = TcpInterface.TcpConnect(Const.Current_IP, 15380);
            if (socketHand < 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("TAG", "tcp connect failed ");
                continue;
            }
            //---发送请求播放流命令
            TcpInterface.TCPWrite(socketHand, headerParm, headerParm.length, 3000);
            byte[] buffer = new byte[1024 * 4];
            // The deadline starts 10 s ahead, so with the 3 s check below a new connection has 13
            // s to deliver its first video frame before reconnecting.
            mLastVideoTime = System.currentTimeMillis() + 10000;
            while (isPlay) {
                //---读取数据
                int readcount = TcpInterface.TCPRead(socketHand, buffer, buffer.length, 3000);
                if (readcount < 0) {
                    Log.i("TAG", "read failed");
                    break;
                }
                // write refreshes mLastVideoTime on each video frame, and videoChange sets it to
                // 0, which turns this check off until the next video frame arrives.
                if (mLastVideoTime != 0 && mLastVideoTime + 3000 < System.currentTimeMillis()) {
                    Log.i("TAG", "long time can not recv video data " + mLastVideoTime);
                    mLastVideoTime = 0;
                    break;
                }
                if (readcount == 0) {
                    continue;
                }
                this.buffer.storeData(buffer, readcount);
            }
            TcpInterface.TcpClose(socketHand);
            // Dropping buffered bytes keeps data from the old connection from being joined with
            // the next one.
            synchronized ("bufferOper") {
                this.buffer.clear();
            }
        }
    }

    /**
     * 传入需要解码的字节流数据
     */
    @Override
    public void write(byte[] datas, int writeSize, int optCode, int index, long ltime) {
        // Checks isDecodeReady once without the lock for a cheap early exit and again under PLAY,
        // because videoChange or stop may have torn the decoder down in between.
        if (!isPlay) {
            return;
        }
        if (!isDecodeReady) {
            return;
        }
        synchronized ("PLAY") {
            if (!isDecodeReady) {
                return;
            }
            // Recording receives every frame, audio included, stamped with the device timestamp
            // ltime.
            if (isRecordOk) {
                StreamData streamData = new StreamData(datas, writeSize);
                streamData.setFrameType(optCode);
                streamData.setLtime(ltime);
                streamData.setFrameIndex(index);
                mMp4InputDatasQueue.offer(streamData);
            }
            // Audio frames are stamped with local receive time rather than ltime, which is the
            // clock audioRenderV3 compares against the decoded video time.
            if (optCode == Const.FrameType_Audio){//语音也放进去
                StreamData streamData = new StreamData(datas, writeSize);
                streamData.setFrameType(optCode);
                streamData.setFrameIndex(index);
                // startRecord also reads this to decide whether the MP4 gets an audio track.
                mLastAudioTime = System.currentTimeMillis();// 读取数据的时间
                streamData.setLtime(mLastAudioTime);
                mAudioInputDatasQueue.offer(streamData);
            } else {// Video data.
                mLastVideoTime = System.currentTimeMillis();
                // A timeout of -1 waits without limit, so this call holds the PLAY lock and the
                // parser thread until the decoder frees an input buffer.
                int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);//请求一个输入BUFFER
                if (inputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.d("DecodeActivity", "New format " + mediaCodec.getOutputFormat());
                } else if (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
                    inputBuffer.clear();
                    // The frame must fit the codec's input buffer; ByteBuffer.put throws
                    // BufferOverflowException otherwise.
                    inputBuffer.put(datas, 0, writeSize);
                    if (optCode == Const.FrameType_I) {
                        // The presentation time is local wall-clock time in microseconds; render
                        // divides it by 1000, putting video on the same millisecond clock as the
                        // audio receive stamps.
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, writeSize, System.currentTimeMillis() * 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    } else {
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, writeSize, System.currentTimeMillis() * 1000, 0);
                    }
                } else {
                    //没有可用空闲
                    Log.i("TAG","input failed "+index+" size:"+writeSize+" "+inputBufferIndex +" " +optCode);
                }
            }
        }
    }

    /**
     * Polls decoder output without waiting, copies each output buffer into a new array for the
     * display queue and releases it; every negative index, including format changes, leads to a 2
     * ms sleep.
     */
    public void render() {
        while (isRender) {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int index = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            if (index >= 0) {
                long opt = System.currentTimeMillis();
                byte[] outData = new byte[bufferInfo.size];
                //输出流的颜色格式
                m_key_color_format = mediaCodec.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
                // outputBuffers[index]代表第#index个OutputBuffer,等同于outputBuffer
                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(index);
                outputBuffer.get(outData, 0, outData.length);
                // Milliseconds on the same clock as mLastAudioTime, used by audioRenderV3 to drop
                // late audio.
                m_currentYuvTime = bufferInfo.presentationTimeUs / 1000;
                // Frames decoded while the decoder is being rebuilt are kept out of the display
                // queue.
                if (isDecodeReady) {
                    if (!mRenderData.offer(outData)) {// Render video.
                        Log.i("TAG", "render data input list failed ");
                    }
                }
                // Only the first frame after a capture request is kept; isCaptureDataOK stops
                // later frames from replacing it until the capture thread resets it.
                if (isCapture && !isCaptureDataOK) {
                    capturebuffer = ByteBuffer.wrap(outData);
                    isCaptureDataOK = true;
                }
                // false is passed because no output surface is configured; the frame was already
                // copied.
                mediaCodec.releaseOutputBuffer(index, false);
                // Logs when handling one output frame took more than 16 ms.
                if (System.currentTimeMillis() - opt > 16) {
                    Log.i("TAG", "release use time " + (System.currentTimeMillis() - opt));
                }
            } else {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handshake flag: render sets it once a frame is stored, the capture thread clears it when
     * finished.
     */
    private boolean isCaptureDataOK = false;
    public boolean isFirstFrame = false;

    //切换视频时宽高会变化，所以在解码器配置的时候需要重设
    @Override
    public void videoChange(int width, int height, int codec, int rate) {
        Log.i("TAG", "mediacodeview videoChange width:" + width +" height:" + height+"codec:" + codec + " rate:" + rate);
        synchronized ("PLAY") {
            this.mCodecKind=codec;
            isDecodeReady = false;
            stopVideo();
            if (codec == Const.Codec_H265){
                videoMimeType = "video/hevc";
            }else {
                videoMimeType = "video/avc";
                // H.264 height is rounded up to a multiple of 16: 1080 % 16 is 8, so it becomes
                // (67 + 1) * 16 = 1088; H.265 height is kept.
                if(height % 16 > 0){// 高度补齐为16的倍数
                    height = (height / 16 + 1) * 16;
                }
            }
            // Turns off the receive watchdog in openRealtime until video flows again.
            mLastVideoTime = 0;
            // The view gets the padded height, matching the buffers the decoder is configured for.
            glSurfaceView.setYuvDataSize(width, height);
            this.mWidth = width;
            this.mHeight = height;
            this.mVideoFrameRate = rate;
            try {
                mediaCodec = MediaCodec.createDecoderByType(videoMimeType);
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(videoMimeType, mWidth, mHeight);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, rate);
                // With a null surface the decoded frames come back as ByteBuffers read in render.
                mediaCodec.configure(mediaFormat, null, null, 0);
                mediaCodec.start();

                // Set before the threads start, since both loop only while it is true.
                isRender = true;
                new Thread() {
                    public void run() {
                        render();
                    }
                }.start();
                new Thread() {
                    public void run() {
                        //---显示视频
                        while (isRender) {
                            byte[] outData = mRenderData.poll();
                            if (outData != null) {
                                // --- 显示
                                if (m_key_color_format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                                    glSurfaceView.feedData(outData, 0);
                                }else {
                                    glSurfaceView.feedData(outData, 1);
                                }
                            } else {
                                try {
                                    Thread.sleep(2);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        //---渲染线程关闭
                        Log.i("TAG", "show opengl is close");
                    }
                }.start();
                // Set only after start, so write never queues input to an unstarted codec.
                isDecodeReady = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void audioChange(int sample, int bitrate, int acode, int width, int channel) {
        stopAudio();
        mSample = sample;
        mBitrate = bitrate;
        mBitWidth = width;
        mChannel = 1;// 固定为单声道
        if (mVideoFrameRate > 10) {
            startAudio();
        }
    }

    /**
     * Builds NV21 from a three-plane Image: copies width * height luma bytes in one block, so it
     * expects a Y plane without row padding, then interleaves V and U sampled at each plane's
     * pixel stride. For a 4x2 crop the chroma bytes are V[0], U[0], V[stride], U[stride].
     */
    private byte[] yuv2Nv21(Image image) {
        long start = System.currentTimeMillis();
        Rect crop = image.getCropRect();
        int width = crop.width();
        int height = crop.height();
        Image.Plane[] planes = image.getPlanes();
        int channelOffset = width * height;

        int uPixelStride = planes[1].getPixelStride();
        int vPixelStride = planes[2].getPixelStride();

        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        byte[] data = new byte[channelOffset * 3 / 2];
        byte[] uByte = new byte[uBuffer.remaining()];
        byte[] vByte = new byte[vBuffer.remaining()];

        ByteBuffer yBuffer = planes[0].getBuffer();
        yBuffer.get(data, 0, channelOffset);
        uBuffer.get(uByte);
        vBuffer.get(vByte);

        // 交错写入V、U
        for (int i = 0; i < channelOffset / 2; i++) {
            if (i % 2 == 0) {
                data[channelOffset + i] = vByte[(i / 2) * vPixelStride];
            } else {
                data[channelOffset + i] = uByte[(i / 2) * uPixelStride];
            }
        }
        Log.i("TAG", "process-yuv:" + (System.currentTimeMillis() - start));
        return data;
    }

    /**
     * NV12转NV21
     *
     * @param data   nv12
     * @return nv21
     */
    private byte[] Nv12ToNv21(ByteBuffer data) {
        long start = System.currentTimeMillis();
        int width = mWidth;
        int height = mHeight;
        byte[] nv21 = new byte[width * height * 3 / 2];
        byte[] uv = new byte[width * height / 2];
        data.get(nv21, 0, width * height);
        data.get(uv, 0, width * height / 2);
        int b = 0;
        int channelOffset = width * height;
        for (int i = 0; i < width * height / 2; i++) {
            if (i % 2 == 0) {
                nv21[channelOffset + b] = uv[i + 1];
            } else {
                nv21[channelOffset + b] = uv[i - 1];
            }
            b++;
        }
        Log.i("TAG", "process-yuv:" + (System.currentTimeMillis() - start));
        return nv21;
    }

    @Override
    synchronized public void capture(final Handler handler) {
        if (isCapture) {
            return;
        } else {
            isCapture = true;
        }
        new Thread() {// 在新线程生成截图
            public void run() {
                int i = 4;
                while (!isCaptureDataOK && i > 0) {
                    i--;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (isCaptureDataOK) {
                    // capturebuffer wraps render's copied array; the clear below resets the
                    // position the conversion advanced.
                    YuvImage image = new YuvImage(Nv12ToNv21(capturebuffer), ImageFormat.NV21, mWidth, mHeight, null);
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();//路径
                    try {
                        // 生成图片名称
                        String filename = "capture_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()) + ".jpg";
                        // 输出文件流
                        try (FileOutputStream stream = new FileOutputStream(path + "/" + filename)) {
                            image.compressToJpeg(new Rect(0, 0, mWidth, mHeight), 100, stream);
                        }
                        handler.sendEmptyMessage(Const.CAPTURE_SUCC);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                    capturebuffer.clear();
                } else {
                    handler.sendEmptyMessage(Const.CAPTURE_FAILED);
                }
                // Reset after both outcomes so the next capture can start.
                isCapture = false;
                isCaptureDataOK = false;
            }
        }.start();
        mhandler = handler;
    }

    public Handler mhandler;

    /**
     * 启动录像
     */
    @Override
    public void startRecord() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();//路径
        try {
            // 生成文件名称
            String filename = "record_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()) + ".mp4";
            // 生成MP4
            mediaMuxer = new MediaMuxer(path + "/" + filename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
            mParantHandler.sendEmptyMessage(Const.RECORD_FAILED);
            return;
        }
        isRecordOk = true;// 在线程启动前置位，以免覆盖随后的stopRecord
        new Thread() {// 在新线程写入MP4
            public void run() {
                DeviceInterface.setStartIFrame(Const.Current_IP);// 加入关键帧
                while (isRecordOk) {
                    // Shares the record lock with stopRecord so the muxer is never released
                    // mid-write; the flag is checked again after the lock is taken.
                    synchronized ("record") {
                        if (!isRecordOk) {
                            return;
                        }
                        try {
                            StreamData mStreamData = mMp4InputDatasQueue.poll();
                            if (mStreamData == null) {
                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                int frameType = mStreamData.getFrameType();
                                long ltime = mStreamData.getLtime();
                                int length = mStreamData.getLength();
                                if (mStreamData.getFrameType() == Const.FrameType_Audio) {// 音频
                                    if (isFirstAudioOk) {
                                        ByteBuffer outputBuffer = ByteBuffer.wrap(mStreamData.getData());
                                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                                        // Audio in this queue carries the device ltime, so both
                                        // tracks are relative to the first I-frame's timestamp.
                                        bufferInfo.presentationTimeUs = (mStreamData.getLtime() - mp4Basetime) * 1000;
                                        bufferInfo.size = mStreamData.getLength();
                                        mediaMuxer.writeSampleData(audioTrackIndex, outputBuffer, bufferInfo);
                                    }
                                } else {// 视频
                                    if (!isFirstVideoOk) {// 第一帧数据
                                        if (frameType == Const.FrameType_I) {
                                            MediaFormat mFormat = MediaFormat.createVideoFormat(videoMimeType, mWidth, mHeight);
                                            mFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mVideoFrameRate);
                                            mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,2135033992);// 标准化
                                            mp4Basetime = ltime;
                                            //H265需要提取vps_sps_pps，H264分别提取sps和pps
                                            if (mCodecKind == Const.Codec_H265) {
                                                // Codec-specific data is searched for only within
                                                // the first 300 bytes of the I-frame.
                                                mFormat.setByteBuffer("csd-0", ByteBuffer.wrap(Const.getvps_sps_pps(mStreamData.getData(), 0, 300)));
                                            } else {
                                                mFormat.setByteBuffer("csd-0", ByteBuffer.wrap(Const.getH264sps(mStreamData.getData(), 0, 300)));
                                                mFormat.setByteBuffer("csd-1", ByteBuffer.wrap(Const.getH264pps(mStreamData.getData(), 0, 300)));
                                            }
                                            videoTrackIndex = mediaMuxer.addTrack(mFormat);
                                            // An audio track is added only if a sample rate is
                                            // known and audio arrived within the last second:
                                            // audio 400 ms ago adds the track, 1500 ms ago does
                                            // not.
                                            if (mSample != 0 && System.currentTimeMillis() - mLastAudioTime < 1000) {// 增加声音track
                                                MediaFormat Aformat = MediaFormat.createAudioFormat("audio/mp4a-latm", mSample, 1);
                                                Aformat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                                                // Declares the queued AAC frames as ADTS-framed.
                                                Aformat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
                                                Aformat.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x11, (byte) 0x88}));
                                                audioTrackIndex = mediaMuxer.addTrack(Aformat);
                                                isFirstAudioOk = true;
                                                mParantHandler.sendEmptyMessage(Const.RECORD_SOUND);
                                                Log.i("TAG", "save mp4 with audio");
                                            } else {
                                                Message msg = new Message();
                                                msg.what = Const.RECORD_NO_SOUND;
                                                // Elapsed milliseconds since the last audio; if none
                                                // ever arrived, mLastAudioTime is 0 and the modulo
                                                // keeps the epoch-sized value within int range.
                                                msg.arg1 = (int) ((System.currentTimeMillis() - mLastAudioTime) % 10000000);
                                                Log.i("TAG", "save mp4 with out audio " + mLastAudioTime + " " + msg.arg1);
                                                mParantHandler.sendMessage(msg);
                                            }
                                            // Every track has to be added before start, so no
                                            // audio track can join this recording later.
                                            mediaMuxer.start();
                                            isFirstVideoOk = true;
                                        }
                                    }
                                    if (isFirstVideoOk) {
                                        // Wrapped only up to length, so spare array capacity is
                                        // not written.
                                        ByteBuffer outputBuffer = ByteBuffer.wrap(mStreamData.getData(), 0, length);
                                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                                        bufferInfo.size = length;
                                        if (frameType == Const.FrameType_I) {
                                            bufferInfo.set(0, length, (ltime - mp4Basetime) * 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                                        } else {
                                            bufferInfo.set(0, length, (ltime - mp4Basetime) * 1000, 0);
                                        }
                                        mediaMuxer.writeSampleData(videoTrackIndex, outputBuffer, bufferInfo);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // The muxer stays open; stopRecord releases it.
                            isRecordOk = false;
                            isRecord = false;
                            Message msg = new Message();
                            msg.what = Const.RECORD_INPUT_FAILED;
                            msg.obj = e.getMessage();
                            mParantHandler.sendMessage(msg);
                        }
                    }
                }
            }
        }.start();
    }

    private boolean isFirstVideoOk = false;
    private long mLastAudioTime = 0;
    private int minBufferSize = 320;

    /**
     * 关闭录像
     */
    @Override
    public void stopRecord() {
        synchronized ("record") {
            isRecord = false;
            isRecordOk = false;
            mMp4InputDatasQueue.clear();
            if (mediaMuxer != null) {
                if (isFirstVideoOk) {// 收到第一个关键帧后muxer才启动
                    mediaMuxer.stop();
                }
                mediaMuxer.release();
                mediaMuxer = null;
            }
            isFirstAudioOk = false;
            isFirstVideoOk = false;
        }
    }

    /**
     * volatile because it is written by stopAudio and read in the audio thread's loop.
     */
    private volatile boolean isAudio = false;// 是否开启音频播放功能

    /**
     * The thread builds the AudioTrack from mSample and then runs the decode loop; both happen off
     * the calling thread.
     */
    public void startAudio() {
        isAudio = true;
        try {
            new Thread() {
                @Override
                public void run() {
                    startAudioTrack();
                    audioRenderV3();// 播放音频
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls the audio queue, sleeping 5 ms after each poll, decodes each AAC frame into a
     * 20480-byte buffer and plays the result.
     */
    public void audioRenderV3() {
        AACUtils.init();
        byte[] dst = new byte[20480];
        int size = 0;
        while (isAudio) {// stopAudio ends this thread before the track is released
            StreamData mStreamData;
            do {
                mStreamData = mAudioInputDatasQueue.poll();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (mStreamData == null && isAudio);
            // Null only when isAudio was cleared while waiting.
            if (mStreamData == null) {
                continue;
            }
            // Audio stamped more than 60 ms before the latest decoded video frame is dropped: 1000
            // against a video time of 1070 gives -70 and is dropped, -50 is played.
            if (mStreamData.getLtime() - m_currentYuvTime < -60) {//丢弃
                Log.i("TAG", "move audioData:" + (mStreamData.getLtime() - m_currentYuvTime));
                continue;
            }
            size = AACUtils.decodeAac(mStreamData.getData(), dst);
            // Write mode 0 is AudioTrack.WRITE_BLOCKING, so playback speed paces this loop.
            audioTrack.write(dst, 0, size, 0);
        }
        AACUtils.uninit();
    }

    /**
     * Sleeps only when playback was running, then clears the queue so audio from before a restart
     * is not played.
     */
    public void stopAudio() {
        if (isAudio) {
            isAudio = false;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (null != audioCodec) {
            audioCodec.stop();
            audioCodec.release();
            audioCodec = null;
        }
        mAudioInputDatasQueue.clear();
        stopAudioTrack();
    }

    public void startAudioTrack() {// 初始化音频播放内容
        // The size comes from AudioRecord's minimum for stereo 16-bit input at mSample and is
        // doubled for the output track.
        minBufferSize = AudioRecord.getMinBufferSize(
                mSample, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                mSample, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2,
                AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    public void stopAudioTrack() {
        // The null check and reset make repeated calls harmless.
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    @Override
    public void setParam(String param, Object value) {

    }

    private int mPcmEncode;
}
