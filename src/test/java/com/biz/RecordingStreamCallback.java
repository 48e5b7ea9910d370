/*
 * Records each DeviceBiz stream callback as one text line, in arrival order, so a test can compare
 * the whole sequence as strings.
 */
package com.biz;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Writes down, as text, each call DeviceBiz makes on its stream callback.
 */
public class RecordingStreamCallback implements DeviceBiz.StreamCallback {
    /**
     * A copy-on-write list lets the callback thread append while the test thread reads without
     * locking.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void realtime(byte[] data, int len, int dataType, int frameType, int frameRate, long pts) {
        // Reads data[0], so each frame passed in must hold at least one byte. For example,
        // dataType 1, len 4, data[0] 7, pts 40 and frameRate 25 give "1:4:7:40:25".
        events.add(dataType + ":" + len + ":" + data[0] + ":" + pts + ":" + frameRate);
    }

    @Override
    public void videoChange(int width, int height, int format, int fps) {
        events.add("video " + width + "x" + height + " " + format + " " + fps);
    }

    @Override
    public void audioChange(int sampleRate, int rate, int format, int bitwidth, int channel) {
        events.add("audio " + sampleRate + " " + rate + " " + format + " " + bitwidth + " " + channel);
    }
}
