/*
 * Holds the app's shared constants and mutable static state, and parses Annex-B video buffers.
 * Result codes, frame and codec types and UI message codes are plain ints for callers to compare
 * or switch on. The public non-final strings and array are shared state that any class can
 * overwrite at runtime. The static extractors scan a byte buffer for 00 00 01 start codes and pick
 * a parameter-set NAL unit by its type bits. They copy that unit, start code included, up to the
 * next start code, and return null when it is not found.
 */
package com.util;

public class Const {

    public static final String RECEIVER_ACTION_FINISH_Home= "receiver_action_finish_home";
    public static final String RECEIVER_ACTION_FINISH_Direct= "receiver_action_finish_direct";

    // 版本号
    public static final String VERSON = "V1.0.3";

    /**
     * Starts empty and is not final, so its contents come from whatever code assigns it; the same
     * holds for CURRENT_AP_CHN.
     */
    public static String  CHN_LIST[] = {};

    public static String  CURRENT_AP_CHN = "";

    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int EXCPTION = 2;

    // 码流类型
    public static final int FrameType_P = 0;	// P帧
    public static final int FrameType_I = 1;	// I帧
    public static final int FrameType_B = 2; // B帧
    public static final int FrameType_Audio = 3; // 音频帧
    public static final int FrameType_Meta = 10;	// 元数据参数
    //视频编码格式
    public static final int Codec_H264  = 0;	// h264
    public static final int Codec_H265  = 1;	// h265
    //音频编码格式
    public static final int Codec_G711U = 0;	// G711 U律
    public static final int Codec_G711A = 1;	// G711 A律
    public static final int Codec_AAC = 2;	    // aac

    // 控件刷新消息
    public static final int  CAPTURE_FAILED =  0x11109;
    /**
     * UI refresh message codes; each value is distinct so one handler can tell them apart, and a
     * new code must not reuse one.
     */
    public static final int  CAPTURE_SUCC =  0x11110;
    public static final int  CHANGE_VIDEO = 0x11111;
    public static final int  STREAM_CLOSE = 0x11112;
    public static final int  STREAM_FAILED = 0x11113;
    public static final int  GETSSID_SUCC = 0x11114;
    public static final int  RECORD_SOUND = 0x11115;
    public static final int  RECORD_NO_SOUND = 0x11116;
    public static final int  RECORD_FAILED = 0x11117;
    public static final int  RECORD_INPUT_FAILED = 0x11118;
    public static final int  WIFI_CHN_CHANGE = 0x11119;

    // 直连wifi名称前缀
    public static String  AP_WIFI_NAME = "";
    /**
     * These start empty and, not being final, can be reassigned by any class; a reader may see the
     * empty value before that happens.
     */
    public static String  ATP_WIFI_NAME = "";
    public static String Current_IP = "";
    public static String Current_SSID = "";
    public static String Direct_IP = "";
    /**
     * Where discovery is sent on UDP 20000: the broadcast address unless set otherwise.
     */
    public static String DISCOVERY_ADDRESS = "255.255.255.255";

    /**
     * H.264 NAL unit types: the extractors compare them with the header byte masked by 0x0f, so
     * 0x67 gives 7 (SPS) and 0x68 gives 8 (PPS).
     */
    private static final int  H264_NAL_SPS = 0x07;
    private static final int  H264_NAL_PPS = 0x08;
    /**
     * H.265 NAL unit types 32, 33 and 34 (VPS, SPS, PPS), read from bits 1 to 6 of the first
     * header byte: 0x40 >> 1 = 32, 0x42 >> 1 = 33, 0x44 >> 1 = 34.
     */
    private static final int  NAL_VPS = 0x20;
    private static final int  NAL_SPS = 0x21;
    private static final int  NAL_PPS = 0x22;

    public int getCsdIndex(byte[] media_data){
        int i = 0;
        while(true)
        {

            if(media_data[i] == 0 && media_data[i+1] == 0 && media_data[i+2] == 0 && media_data[i+3] == 1)
            {
                if(media_data[i+4] != 0x67 || media_data[i+4] != 0x68){
                    break;
                }

            }
            i++;
        }
        return i;
    }

    /**
     * Locates the H.265 VPS, SPS and PPS in buffer. Each search begins where the previous marker
     * was found, so they must appear in the order VPS, SPS, PPS. Returns null when one of them is
     * missing or no end position can be placed.
     */
    public static byte[] getvps_sps_pps(byte[] buffer, int nalStart, int nalEnd) {
        // -1 marks not found; each later search runs only once its predecessor has a position.
        int vpsstart = -1;
        int spsstart = -1;
        int ppsstart = -1;
        int ppsend = -1;
        // one pass: the buffer does not change, so a set not found now is not there
        if (vpsstart == -1) {
            int pos = nalStart;
            // Stopping at nalEnd - 4 keeps pos + 3 inside the range being scanned.
            while (pos < nalEnd - 4) {
                if (buffer[pos] == 0 && buffer[pos + 1] == 0
                        && 1 == buffer[pos + 2] &&((buffer[pos + 3] >> 1) & 0x3f) == NAL_VPS ) {
                    // Back up one byte to take in a four-byte start code: with 00 00 00 01 40 at
                    // indexes 10 to 14 the match is at 11 and byte 10 is zero, so the VPS starts
                    // at 10; with 00 00 01 40 the preceding byte is nonzero and the start stays at
                    // the match.
                    vpsstart = pos - 1;
                    if (buffer[vpsstart] != 0) {
                        vpsstart = pos;
                    }
                    break;
                }
                pos++;
            }
        }

        if (spsstart == -1 && vpsstart != -1) {
            int pos = vpsstart;
            while (pos < nalEnd - 4) {
                if (buffer[pos] == 0 && buffer[pos + 1] == 0
                        && 1 == buffer[pos + 2] &&((buffer[pos + 3] >> 1) & 0x3f) == NAL_SPS ) {
                    spsstart = pos - 1;
                    if (buffer[spsstart] != 0) {
                        spsstart = pos;
                    }
                    break;
                }
                pos++;
            }
        }

        if (ppsstart == -1 && spsstart != -1) {
            int pos = spsstart;
            while (pos < nalEnd - 4) {
                if (buffer[pos] == 0 && buffer[pos + 1] == 0
                        && 1 == buffer[pos + 2] &&((buffer[pos + 3] >> 1) & 0x3f) == NAL_PPS ) {
                    ppsstart = pos - 1;
                    if (buffer[ppsstart] != 0) {
                        ppsstart = pos;
                    }
                    break;
                }
                pos++;
            }
        }

        byte[] data = null;
        if (vpsstart != -1 && spsstart != -1 && ppsstart != -1) {
            int pos = ppsstart + 4; // the end is the next start code after this one
            while (pos < nalEnd - 4) {
                // Any start code ends the PPS, whatever its type; the same leading-zero check
                // moves the end before a four-byte code's first zero.
                if (buffer[pos] == 0 && buffer[pos + 1] == 0 && 1 == buffer[pos + 2]) {
                    ppsend = pos - 1;
                    if (buffer[ppsend] != 0) {
                        ppsend = pos;
                    }
                    break;
                }
                pos++;
            }
            // The copy spans from the VPS start code through the end of the PPS, so any bytes
            // lying between the three units come along too.
            if (ppsend != -1 && ppsend >= vpsstart) {
                data = new byte[ppsend - vpsstart];
                System.arraycopy(buffer, vpsstart, data, 0, data.length);
            }
        }
        return data;
    }


    /**
     * 从H.264视频流中提取SPS段
     * spsppsbuffer  为一帧buffer
     * nalEnd 是数据帧结束位置
     *
     * 如果返回不是null  则方法成功
     * data是头文件的buffer；
     */
    public static byte[] getH264sps(byte[] spsppsbuffer, int nalStart, int nalEnd) {
        int spsstart = -1;
        int spsend = -1;
        int pos;
        // 只查找一遍，未找到SPS时返回null
        pos = 0;
        while (pos < nalEnd - 4) {
            if (spsppsbuffer[pos] == 0 && spsppsbuffer[pos + 1] == 0
                    && 1 == spsppsbuffer[pos + 2] ) {
                byte f =  spsppsbuffer[pos + 3];
                int nal_unit_type = (f & 0x0f);
                if(nal_unit_type == H264_NAL_SPS){
                    // Same one-byte back-up as in the H.265 search, so a four-byte start code is
                    // kept whole.
                    spsstart = pos - 1;
                    if (spsppsbuffer[spsstart] != 0) {
                        spsstart = pos;
                    }
                    break;
                }
            }
            pos++;
        }

        byte[] data = null;
        if (spsstart != -1) {
            pos = spsstart + 4; // the end is the next start code after this one
            while (pos < nalEnd - 4) {
                // The SPS ends at the next start code of any type; if none appears before nalEnd -
                // 4, the method returns null.
                if (spsppsbuffer[pos] == 0 && spsppsbuffer[pos + 1] == 0 && 1 == spsppsbuffer[pos + 2]) {
                    spsend = pos - 1;
                    if (spsppsbuffer[spsend] != 0) {
                        spsend = pos;
                    }
                    break;
                }
                pos++;
            }
            if (spsend != -1 && spsend >= spsstart) {
                // The length excludes the next unit's start code: an SPS at 0 with the next code's
                // leading zero at 14 gives a 14-byte array, its own start code included.
                data = new byte[spsend - spsstart];
                System.arraycopy(spsppsbuffer, spsstart, data, 0, data.length);
            }
        }
        return data;
    }

    /**
     * 从H.264视频流中提取PPS段
     * spsppsbuffer  为一帧buffer
     * nalEnd 是数据帧结束位置
     *
     * 如果返回不是null  则方法成功
     * data是头文件的buffer；
     */
    public static byte[] getH264pps(byte[] spsppsbuffer, int nalStart, int nalEnd) {
        int ppsstart = -1;
        int ppsend = -1;
        int pos;
        // 只查找一遍，未找到PPS时返回null
        pos = 0;
        while (pos < nalEnd - 4) {
            if (spsppsbuffer[pos] == 0 && spsppsbuffer[pos + 1] == 0
                    && 1 == spsppsbuffer[pos + 2]) {
                byte f =  spsppsbuffer[pos + 3];
                int nal_unit_type = (f & 0x0f);
                // The match here is 8, for example header byte 0x68.
                if(nal_unit_type == H264_NAL_PPS){
                    // Four- versus three-byte start code, decided as in getH264sps.
                    ppsstart = pos - 1;
                    if (spsppsbuffer[ppsstart] != 0) {
                        ppsstart = pos;
                    }
                    break;
                }
            }
            pos++;
        }

        byte[] data = null;
        if (ppsstart != -1) {
            pos = ppsstart + 4; // the end is the next start code after this one
            while (pos < nalEnd - 4) {
                if (spsppsbuffer[pos] == 0 && spsppsbuffer[pos + 1] == 0
                        && 1 == spsppsbuffer[pos + 2]) {
                    ppsend = pos - 1;
                    if (spsppsbuffer[ppsend] != 0) {
                        ppsend = pos;
                    }
                    break;
                }
                pos++;
            }
            // Without a later start code there is no end, so a PPS that is the last unit before
            // nalEnd yields null.
            if (ppsend != -1 && ppsend >= ppsstart) {
                data = new byte[ppsend - ppsstart];
                System.arraycopy(spsppsbuffer, ppsstart, data, 0, data.length);
            }
        }
        return data;
    }
}
