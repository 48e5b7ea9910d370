/*
 * Receives a live audio/video stream from a device over TCP and splits it into frames that are
 * handed to a StreamCallback. openRealTime starts a thread that connects to the device's IP and
 * port, sends a text request and copies every received chunk into a 4 MiB pipe. A second thread
 * runs getData, which scans the pipe for a four-byte marker, parses the 20-byte header after it
 * and passes the following body to the callback. The volatile isPlay flag is shared by both
 * threads and stops both loops; closeRealTime clears it. setDevice must be called before
 * openRealTime, because the stream thread reads the device's IP and port.
 */
package com.biz;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.rennera.TcpInterface;
import com.entity.Device;
import com.util.Const;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class DeviceBiz {
    /**
     * Read end of the pipe; it is created on the stream thread and read only by getData.
     */
    private PipedInputStream pipedInputStream;
    private PipedOutputStream pipedOutputStream;
    /**
     * Counts video frames handed to the callback.
     */
    private int frameIndex = 0;

    /**
     * Running total of bytes received over TCP.
     */
    private long mrecvSize = 0;
    /**
     * Volatile because the caller's thread writes it and both worker threads read it.
     */
    private volatile boolean isPlay = false;

    private StreamCallback cb;
    private Device device;

    public DeviceBiz(Context context) {

    }

    public void setStreamCb(StreamCallback cb) {
        this.cb = cb;
    }

    /**
     * Works as a two-state loop: while length is 0 it searches for a marker byte by byte, and
     * while length is positive it waits for and delivers that many body bytes. It polls every 2 ms
     * instead of blocking.
     */
    private void getData() throws Exception {
        // align is a four-slot ring of the latest bytes read, and alignlen is the slot that the
        // next byte goes into.
        int align_ = 4;
        int alignlen = 0;
        int offset = 0;
        int seqend = 0;
        long timeStamp = 0;
        int type = 0;
        int length = 0;
        byte[] align = new byte[align_];

        while (isPlay) {
            // At least 20 bytes are always required, even for a short body: a pending 12-byte body
            // waits until 20 bytes are buffered. Requiring length bytes lets the single read(body)
            // below find the whole body buffered.
            if (pipedInputStream.available() < 20 || pipedInputStream.available() < length) {
                Thread.sleep(2);
                continue;
            }
            // This only logs; nothing is dropped.
            if (pipedInputStream.available() > 2 * 1024 * 1024) {
                Log.i("TAG", "data too large " + pipedInputStream.available());
            }
            if (length > 0) {
                byte[] body = new byte[length];
                pipedInputStream.read(body);
                // Only video frames (P, I, B) advance frameIndex; audio is passed on uncounted.
                if (type == Const.FrameType_P || type == Const.FrameType_I || type == Const.FrameType_B) {
                    if (this.cb != null) {
                        // The frame type argument is always 0.
                        this.cb.realtime(body, body.length, type, 0, seqend, timeStamp);
                        frameIndex++;
                    }
                    length = 0;
                    continue;
                } else if (type == Const.FrameType_Audio) {
                    if (this.cb != null) {
                        this.cb.realtime(body, body.length, type, 0, seqend, timeStamp);
                    }
                    length = 0;
                    continue;
                } else if (type == Const.FrameType_Meta) {
                    // Bit 0 of byte 0 flags video info, which needs at least 10 bytes. Width and
                    // height are little-endian at bytes 4-5 and 6-7, so 0x80 0x07 gives 1920. fps
                    // is the high nibble of byte 8 plus the low 2 bits of byte 9 shifted by 4:
                    // byte 8 = 0xE4 and byte 9 = 0x01 give codec 4 and fps 14 | 16 = 30.
                    if (cb != null && (body[0] & 0x1) == 1 && body.length >= 10) {
                        int width = (body[4] & 0xff) | ((body[5] << 8) & 0xff00);
                        int height = (body[6] & 0xff) | ((body[7] << 8) & 0xff00);
                        int format = (body[8] & 0xf);
                        int fps = ((body[8] >> 4) & 0xf) | ((body[9] & 0x3) << 4);
                        Log.i("TAG", "width:" + width + " height:" + height + "codec:" + format + " rate:" + fps);
                        cb.videoChange(width, height, format, fps);
                    }
                    // Bit 1 of byte 0 flags audio info, which needs at least 18 bytes. Sample rate
                    // and bitrate are little-endian at bytes 12-13 and 14-15. Bit width is the
                    // high nibble of byte 16 plus the low 2 bits of byte 17 shifted by 4, and the
                    // channel value is bits 2-3 of byte 17.
                    if (cb != null && ((body[0] >> 1) & 0x1) == 1 && body.length >= 18) {
                        int sampleRate = (body[12] & 0xff) | ((body[13] << 8) & 0xff00);
                        int rate = (body[14] & 0xff) | ((body[15] << 8) & 0xff00);
                        int format = (body[16] & 0xf);
                        int bitwidth = (body[16] >> 4 & 0xf) | ((body[17] & 0x3) << 4);
                        int channel = (body[17] >> 2 & 0x3);
                        Log.i("TAG", "sample:" + sampleRate + " bitrate:" + rate + "codec:" + format + " bitwidth:" + bitwidth + " " + channel);
                        cb.audioChange(sampleRate, rate, format, bitwidth, channel);
                    }
                    length = 0;
                    continue;
                }
                // other frame types are skipped whole
                length = 0;
                continue;
            }
            // look for the frame marker 0x20 0x05 0x16 0x20 in the last four bytes read
            align[alignlen] = (byte) pipedInputStream.read();
            // next is the oldest slot. Example: 0x20, 0x05 and 0x16 land in slots 0, 1 and 2, then
            // 0x20 lands in slot 3 with alignlen 3, so slots 0, 1 and 2 are checked in order and
            // slot 3 last, and they match.
            int next = (alignlen + 1) % align_;
            if (align[next] == 0x20 && align[(alignlen + 2) % align_] == 0x5
                    && align[(alignlen + 3) % align_] == 0x16 && align[alignlen] == 0x20) {
                Log.i("TAG", "offset:" + offset + " seq" + seqend);
                byte[] frameHead = new byte[20];
                // only 19 header bytes may wait in the pipe yet: wait for all 20
                new DataInputStream(pipedInputStream).readFully(frameHead);
                // The header holds the type in the high nibble of byte 0, the body length as a
                // little-endian int at bytes 4-7, the sequence at 8-11 and a 7-byte timestamp from
                // byte 12.
                type = (frameHead[0] >> 4) & 0xf;
                length = byte2int(frameHead, 4);
                // a frame body has to fit into the pipe buffer to be read at all
                if (length < 0 || length > 4 * 1024 * 1024) {
                    Log.i("TAG", "invalid frame length " + length);
                    // With length 0 the loop returns to marker search, so the rejected body's
                    // bytes are scanned like any other data.
                    length = 0;
                }
                int seq = byte2int(frameHead, 8);
                timeStamp = DeviceBiz.byte2long(frameHead, 12);
                // seqend starts at 0, so the first header with a sequence above 1 is also logged
                // as a loss.
                if (seq - seqend > 1) {
                    Log.i("TAG", "lost frame from " + seqend + " to " + seq + " time=" + timeStamp);
                }
                seqend = seq;
                offset = 0;
                // Clearing the ring means the next match needs four freshly read bytes.
                align[0] = 0;
                align[1] = 0;
                align[2] = 0;
                align[3] = 0;
                alignlen = 0;
            } else {
                // offset counts bytes skipped since the last marker and is only logged.
                offset++;
                alignlen = next;
            }
        }

        Log.i("TAG", "get data exit");
    }

    /**
     * Assembles 7 little-endian bytes, so the top byte is always zero. For example, bytes 01 02 00
     * 00 00 00 00 give 513.
     */
    public static long byte2long(byte[] buf, int offset) {
        long ret = 0;
        int len = 7;
        for (int i = 0; i < len; i++) {
            ret |= (long) (buf[i + offset] & 0xff) << (8 * i);
        }
        return ret;
    }

    /**
     * Builds a little-endian 32-bit int from buf[0..3]; the masks cancel sign extension, so FF FF
     * FF 7F gives Integer.MAX_VALUE.
     */
    public static int byte2int(byte[] buf) {
        int ret = (buf[0] & 0xff) | ((buf[1] << 8) & 0xff00) | ((buf[2] << 16) & 0xff0000) | (((buf[3] << 24)) & 0xff000000);
        return ret;
    }

    public static int byte2int(byte[] buf, int offset) {
        int ret = (buf[offset] & 0xff) | ((buf[offset + 1] << 8) & 0xff00) | ((buf[offset + 2] << 16) & 0xff0000) | (((buf[offset + 3] << 24)) & 0xff000000);
        return ret;
    }

    /**
     * Returns 0 at once; all work runs on the started thread. isPlay is set before the thread
     * starts, so a closeRealTime call made right away still stops it.
     */
    public int openRealTime(final Handler rtmHandler) {
        isPlay = true;
        new Thread() {// 启动线程
            public void run() {
                // Every placeholder is filled with a fixed value, and the channel, stream,
                // transport and content-length are all 0.
                String yiTuMessage = String.format("%s HDMI/1.0\r\n"
                        + "AUTHORIZATION: BASIC %s\r\n"
                        + "AUTHORIZATION: BASIC\r\n"
                        + "CHN:%d\r\n" + "STREAM:%d\r\n"
                        + "TRANSPORT:%d\r\n" + "CONTENT-LENGTH:%d\r\n"
                        + "\r\n", "PLAY", "LAY HDMI/1.0", 0, 0, 0, 0);

                byte[] bSendAsk = yiTuMessage.getBytes();
                Log.i("TAG", "start to send and wait to recv stream " + device.getIp());

                int tcpId = TcpInterface.TcpConnect(device.getIp(), device.getPort());
                // On a failed connect the thread ends here: no pipe is made, no handler message is
                // sent and isPlay stays set.
                if (tcpId < 0) {
                    return;
                }

                TcpInterface.TCPWrite(tcpId, bSendAsk, bSendAsk.length, 3000);
                byte[] rBuf = new byte[4 * 512 * 1024];

                // The pipe is built before the getData thread starts, so that thread never sees
                // null streams. Its 4 MiB capacity matches the frame-length limit in getData.
                pipedOutputStream = new PipedOutputStream();
                try {
                    pipedInputStream = new PipedInputStream(pipedOutputStream, 4 * 1024 * 1024);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getData();
                        } catch (Exception e) {
                            Log.e("TAG", "get data error  " + e.getMessage());
                        }
                    }
                }).start();

                // Runs until a stop, a read error or a 0-byte read. write blocks while the pipe is
                // full, so a slow getData holds back TCP reading; waits over 10 ms are logged.
                while (isPlay) {
                    int recvSize = TcpInterface.TCPRead(tcpId, rBuf, rBuf.length, 3000);
                    if (recvSize < 0) {
                        Log.i("TAG", "read failed");
                        break;
                    } else if (recvSize == 0) {
                        Log.i("TAG", "read data 0");
                        break;
                    }

                    long startT = System.currentTimeMillis();

                    mrecvSize += recvSize;

                    try {
                        pipedOutputStream.write(rBuf, 0, recvSize);
                        pipedOutputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }

                    long endT = System.currentTimeMillis();
                    long timeUse = endT - startT;
                    if (timeUse > 10) {
                        Log.i("TAG", "write use too much time " + timeUse);
                    }
                }

                // Clearing the flag here also ends getData when the loop stopped on a read error.
                isPlay = false;
                try {
                    pipedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    pipedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                TcpInterface.TcpClose(tcpId);
                // Posted after cleanup, on every path past a successful connect.
                rtmHandler.sendEmptyMessage(Const.STREAM_CLOSE);
            }
        }.start();

        return 0;
    }

    /**
     * Only clears the flag; the stream thread notices once its current TCPRead call returns.
     */
    public void closeRealTime() {
        isPlay = false;
    }

    public interface StreamCallback {
        /**
         * Called on the getData thread. dataType is the header type, frameType is passed as 0, and
         * pts is the header timestamp.
         */
        void realtime(final byte[] data, int len, int dataType, int frameType, int seq, long pts);

        void videoChange(int width, int height, int format, int fps);

        void audioChange(int sampleRate, int rate, int format, int bitwidth, int channel);
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }
}
