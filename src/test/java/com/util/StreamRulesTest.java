/*
 * Checks the byte-level rules the stream code relies on. CircleByteBuffer must keep byte order
 * when stored data wraps past its end, and must read integers little-endian. DeviceBiz.byte2int
 * and byte2long must decode little-endian too. Const must pull the H.264 SPS and PPS, or the whole
 * H.265 VPS-SPS-PPS run, out of a frame with their start codes, and give null when one of them is
 * absent.
 */
package com.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.biz.DeviceBiz;

import org.junit.Test;

/**
 * Ring buffer, header integers and parameter-set extraction that playback and recording rest on.
 */
public class StreamRulesTest {

    @Test
    public void circleBufferKeepsOrderAcrossItsWrap() {
        CircleByteBuffer buffer = new CircleByteBuffer(16);
        // Storing and then fetching ten bytes leaves the ring empty but moves it forward, so the
        // 16 bytes stored next have to wrap past the end of the 16-byte ring.
        buffer.storeData(new byte[]{9, 9, 9, 9, 9, 9, 9, 9, 9, 9}, 10);
        buffer.fetchData(10);
        byte[] header = {1, 2, 3, 4, (byte) 0xf0, 0, 0, (byte) 0x80, 5, 0, 0, 0, 0, 0, 1, 7};
        buffer.storeData(header, header.length);
        // Exactly 16 readable bytes shows that the full capacity can be filled across the wrap.
        assertEquals(16, buffer.getReadableBytes());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, buffer.fetchData(4));
        // The bytes f0 00 00 80 are read low byte first, giving 0x800000f0, which is negative as
        // an int.
        assertEquals(0x800000f0, buffer.fetchInt());
        // The bytes 05 00 00 00 00 00 01 07 read low byte first give 0x0701000000000005.
        assertEquals(0x0701000000000005L, buffer.fetchLong());
        assertEquals(0, buffer.getReadableBytes());
        // Three bytes are stored first so that clear has something to drop.
        buffer.storeData(header, 3);
        buffer.clear();
        assertEquals(0, buffer.getReadableBytes());
    }

    @Test
    public void headerIntegersAreLittleEndian() {
        byte[] head = {1, 2, 0, (byte) 0x80, 1, 2, 0, 0, (byte) 0xff};
        // With no offset, the first four bytes are read: 01 02 00 80 gives 0x80000201.
        assertEquals(0x80000201, DeviceBiz.byte2int(head));
        assertEquals(0x80000201, DeviceBiz.byte2int(head, 0));
        // At offset 4, the bytes 01 02 00 00 give 0x0201, which is 513.
        assertEquals(513, DeviceBiz.byte2int(head, 4));
        // seven bytes only, so never negative
        assertEquals(0x00ff000002018000L, DeviceBiz.byte2long(head, 2));
    }

    /**
     * The NAL headers 0x67, 0x68 and 0x65 give types 7 (SPS), 8 (PPS) and 5 (IDR slice) from their
     * low five bits. The PPS is preceded by a three-byte start code.
     */
    private static final byte[] H264_I_FRAME = {
            0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e,
            0, 0, 1, 0x68, (byte) 0xce, 0x38,
            0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21, 0x11, 0x22, 0x33};

    @Test
    public void h264ParameterSetsKeepTheirStartCodes() {
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e}, Const.getH264sps(H264_I_FRAME, 0, H264_I_FRAME.length));
        // The PPS comes back with its three-byte start code, so extraction keeps whichever start
        // code precedes the unit.
        assertArrayEquals(new byte[]{0, 0, 1, 0x68, (byte) 0xce, 0x38}, Const.getH264pps(H264_I_FRAME, 0, H264_I_FRAME.length));
    }

    @Test
    public void h265ParameterSetsComeOutAsOneBlock() {
        // The header bytes 0x40, 0x42, 0x44 and 0x26 give H.265 types 32, 33, 34 and 19 through
        // (byte >> 1) & 0x3f, that is VPS, SPS, PPS and an IDR slice.
        byte[] frame = {
                0, 0, 0, 1, 0x40, 0x01, 0x0c,
                0, 0, 0, 1, 0x42, 0x01, 0x01,
                0, 0, 1, 0x44, 0x01, (byte) 0xc1,
                0, 0, 0, 1, 0x26, 0x01, (byte) 0xaf, 0x11, 0x22};
        byte[] block = Const.getvps_sps_pps(frame, 0, frame.length);
        // The block is 7 + 7 + 6 bytes: it runs up to the slice's start code and leaves that start
        // code out.
        assertEquals(20, block.length);
        assertArrayEquals(java.util.Arrays.copyOf(frame, 20), block);
        // Nothing follows the PPS, so the block has no end and extraction gives null.
        byte[] noEnd = {0, 0, 0, 1, 0x40, 0x01, 0, 0, 1, 0x42, 0x01, 0, 0, 1, 0x44, 0x01, 0x02, 0x03, 0x04};
        assertNull(Const.getvps_sps_pps(noEnd, 0, noEnd.length));
    }

    /**
     * The timeout fails the test if a search for an absent unit never finishes.
     */
    @Test(timeout = 5000)
    public void aMissingParameterSetGivesNull() {
        // Header 0x41 is type 1, a non-IDR slice, so neither parameter set is present.
        byte[] pFrame = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x11, 0x22, 0x33, 0x44};
        assertNull(Const.getH264sps(pFrame, 0, pFrame.length));
        assertNull(Const.getH264pps(pFrame, 0, pFrame.length));
        byte[] noVps = {0, 0, 0, 1, 0x42, 0x01, 0x01, 0, 0, 1, 0x44, 0x01, (byte) 0xc1, 0, 0, 0, 1, 0x26, 0x01};
        assertNull(Const.getvps_sps_pps(noVps, 0, noVps.length));
        // The VPS and SPS are present, but the slice follows with no PPS between them.
        byte[] noPps = {0, 0, 0, 1, 0x40, 0x01, 0x0c, 0, 0, 0, 1, 0x42, 0x01, 0x01, 0, 0, 0, 1, 0x26, 0x01};
        assertNull(Const.getvps_sps_pps(noPps, 0, noPps.length));
    }
}
