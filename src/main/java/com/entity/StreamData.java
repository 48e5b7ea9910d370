/*
 * Carries one chunk of stream bytes with its valid byte count, plus a frame type, timestamp and
 * frame index that are filled in later through setters.
 */
package com.entity;

public class StreamData {
    private byte[] data;
    private int length;
    private int frameType;
    private long ltime;
    private int frameIndex;

    /**
     * Keeps the caller's array reference; the other three fields stay 0 until set.
     */
    public StreamData(byte[] data, int length){
        this.data = data;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public int getFrameType() {
        return frameType;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }

    public long getLtime() {
        return ltime;
    }

    public void setLtime(long ltime) {
        this.ltime = ltime;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }
}
