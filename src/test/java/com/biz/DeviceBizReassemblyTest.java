/*
 * Runs DeviceBiz against a local socket server that sends a prepared byte stream in timed pieces,
 * and checks what reaches the stream callback. frame builds one message: four marker bytes, the
 * type in the high nibble of byte 4, the body length little-endian in bytes 8 and 9, the sequence
 * number in byte 12, fixed bytes 16 and 17, then the body after a 24-byte header. box serves the
 * pieces, play opens the real-time stream to it, and each test waits on the recorded events before
 * closing the stream.
 */
package com.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.bratetra.TestHost;
import com.entity.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * A stream cut at awkward places: the marker split across reads, bytes before it, a body that
 * arrives in pieces, and media info with both video and audio.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBizReassemblyTest {

    private static byte[] frame(int type, byte[] body, int seq) {
        byte[] frame = new byte[24 + body.length];
        frame[0] = 0x20;
        frame[1] = 0x05;
        frame[2] = 0x16;
        frame[3] = 0x20;
        frame[4] = (byte) (type << 4);
        // Only the low 16 bits of the length are written, so bodies here stay below 65536 bytes;
        // 3000 becomes 0xb8, 0x0b.
        frame[8] = (byte) body.length;
        frame[9] = (byte) (body.length >> 8);
        // Only the low byte of seq is written; the tests use 1 to 5.
        frame[12] = (byte) seq;
        frame[16] = (byte) 0xe8;
        frame[17] = 0x03;
        System.arraycopy(body, 0, frame, 24, body.length);
        return frame;
    }

    private static byte[] info() {
        byte[] info = new byte[18];
        info[0] = 0x03;
        info[4] = (byte) 0x80;
        info[5] = 0x07;
        info[6] = 0x38;
        info[7] = 0x04;
        info[8] = (byte) 0xe1;
        info[9] = 0x01;
        info[12] = (byte) 0x80;
        info[13] = (byte) 0xbb;
        info[14] = (byte) 0x80;
        info[16] = 0x02;
        info[17] = 0x09;
        return info;
    }

    /** A box on 127.0.0.4 that answers one request with the bytes, cut into sends at the offsets. */
    static ServerSocket box(byte[] bytes, int[] cuts, long pauseMs) throws Exception {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.4", 15380));
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                // The client's request is read once and not checked before the reply starts.
                socket.getInputStream().read(new byte[1024]);
                OutputStream out = socket.getOutputStream();
                int from = 0;
                for (int cut : cuts) {
                    // Each cut is an end offset, so {2, 5} sends bytes 0 to 1, then 2 to 4, with
                    // pauseMs after each send.
                    out.write(bytes, from, cut - from);
                    out.flush();
                    from = cut;
                    Thread.sleep(pauseMs);
                }
                // Keeps the connection open after the last send so the client is not cut off while
                // it parses.
                Thread.sleep(3000);
            } catch (Exception e) {
                // done
            }
        }).start();
        return server;
    }

    private static DeviceBiz play(RecordingStreamCallback callback) {
        DeviceBiz biz = new DeviceBiz(RuntimeEnvironment.getApplication());
        Device device = new Device();
        device.setIp("127.0.0.4");
        biz.setDevice(device);
        biz.setStreamCb(callback);
        biz.openRealTime(new Handler(Looper.getMainLooper()));
        return biz;
    }

    @Test
    public void framesAreFoundAcrossReadsAndMediaInfoDecoded() throws Exception {
        byte[] video = new byte[3000];
        video[0] = 0x11;
        byte[] audio = {0x33, 0x34};
        java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
        // Three bytes come before the first marker, and the first two of them repeat the marker's
        // opening bytes, so the search must not lock on to them.
        stream.write(new byte[]{0x20, 0x05, 0x07});
        stream.write(frame(10, info(), 1));
        stream.write(frame(1, video, 2));
        // a frame of a type the app does not know is skipped
        stream.write(frame(5, new byte[100], 3));
        stream.write(frame(3, audio, 4));
        // a body is read once 20 bytes wait in the pipe, so a next frame follows
        stream.write(frame(0, new byte[40], 5));
        // Offsets: junk 0 to 2, info frame 3 to 44, video header 45 to 68, video body 69 to 3068;
        // cut 5 splits the info frame's marker and cut 1200 splits the video body.
        byte[] bytes = stream.toByteArray();
        // 68 leaves the video frame's last header byte for the next send
        int[] cuts = {2, 5, 30, 68, 1200, bytes.length};

        RecordingStreamCallback callback = new RecordingStreamCallback();
        List<String> events = callback.events;
        try (ServerSocket server = box(bytes, cuts, 50)) {
            DeviceBiz biz = play(callback);
            // At least four events are awaited and only the first four are checked, so the type 5
            // frame must not appear among them.
            assertTrue(TestHost.waitFor(() -> events.size() >= 4, 5000));
            biz.closeRealTime();
        }
        // The first two events come from the info body and must match these strings exactly.
        assertEquals("video 1920x1080 1 30", events.get(0));
        assertEquals("audio 48000 128 2 16 2", events.get(1));
        // Video and audio entries start with the type and body size passed to frame(), then the
        // first body byte (0x11 is 17, 0x33 is 51), and end with the sequence number.
        assertEquals("1:3000:17:1000:2", events.get(2));
        assertEquals("3:2:51:1000:4", events.get(3));
    }

    @Test
    public void mediaInfoBeforeTheCallbackIsSetLeavesTheStreamParsed() throws Exception {
        byte[] info = frame(10, info(), 1);
        java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
        stream.write(info);
        stream.write(frame(3, new byte[]{0x33, 0x34}, 2));
        stream.write(frame(0, new byte[40], 3));
        byte[] bytes = stream.toByteArray();

        RecordingStreamCallback callback = new RecordingStreamCallback();
        // The first send ends 10 bytes into the audio frame's header, and the 400 ms pause holds
        // back the rest while no callback is set.
        try (ServerSocket server = box(bytes, new int[]{info.length + 10, bytes.length}, 400)) {
            // Starting with a null callback means the media info arrives with nobody to report it
            // to.
            DeviceBiz biz = play(null);
            TestHost.waitFor(() -> false, 200);
            biz.setStreamCb(callback);
            // Passes only if parsing went on past the info frame, so the audio frame, sequence 2,
            // still reaches the callback set later.
            assertTrue(TestHost.waitFor(() -> callback.events.contains("3:2:51:1000:2"), 5000));
            biz.closeRealTime();
        }
    }
}
