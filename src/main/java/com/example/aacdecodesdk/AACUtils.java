/*
 * Loads the Aac_Decode_Sdk native library once and exposes its AAC init, decode and teardown
 * calls.
 */
package com.example.aacdecodesdk;

public class AACUtils {
    static {
        System.loadLibrary("Aac_Decode_Sdk");
    }

    public static native int decodeAac(byte[] buffIn, byte[] buffOut);//调用解码器解码
    public static native int init();//初始化
    public static native int uninit();//反初始化
}
