/*
 * Declares native JNI entry points from the hdminetsdk library, which the static block loads when
 * the class is initialized. TCP calls use the int id that TcpConnect returns, and the MP4 calls
 * use the long handle that ConvertMP4_open returns.
 */
package com.rennera;

public class TcpInterface {
    public static native void TcpSetRecvBufSize(int tcpId,int size);
    public static native int TcpConnect(String ip, int port);
    public static native void TcpClose(int tcpId);
    public static native int TCPWrite(int tcpId,byte[] buffer,int writeBytes,int timeout);
    public static native int TCPRead(int tcpId,byte[] buffer,int readBytes,int timeout);
    public static native void ConvertMP4_init();
    public static native void ConvertMP4_unInit();
    public static native void ConvertMP4_setVideo(int frameRate,int width, int height, int videoType);
    public static native void ConvertMP4_setAudio(int format,int channel,int channelcfg,int samplebit,int bufsize);
    public static native long ConvertMP4_open(String fileName);
    public static native int ConvertMP4_saveRawData(long handle, byte[] data, int size, int dataType, int frameType);
    public static native void ConvertMP4_close(long handle);

    static {
        // Runs once, on first use of the class; a missing library raises UnsatisfiedLinkError at
        // that point.
        System.loadLibrary("hdminetsdk");
    }
}
