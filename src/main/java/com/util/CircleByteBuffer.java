package com.util;

import android.util.Log;

/**
 * Ring buffer in which the stream is reassembled: the socket thread stores what it reads and the
 * parser thread fetches it. Multi-byte values are little-endian, as in the frame header.
 */
public class CircleByteBuffer {
    private final byte[] data;
    private int head = 0;
    private int readable = 0;

    public CircleByteBuffer(int capacity) {
        data = new byte[capacity];
    }

    /**
     * Waits up to a second for room while the reader catches up; data that still does not fit is
     * dropped.
     */
    public synchronized void storeData(byte[] bytes, int length) {
        long deadline = System.currentTimeMillis() + 1000;
        while (data.length - readable < length) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                Log.i("TAG", "stream buffer full, dropped " + length);
                return;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return;
            }
        }
        int tail = (head + readable) % data.length;
        int first = Math.min(length, data.length - tail);
        System.arraycopy(bytes, 0, data, tail, first);
        System.arraycopy(bytes, first, data, 0, length - first);
        readable += length;
    }

    public synchronized int getReadableBytes() {
        return readable;
    }

    /**
     * Takes the next n bytes; n must not exceed getReadableBytes.
     */
    public synchronized byte[] fetchData(int n) {
        byte[] out = new byte[n];
        int first = Math.min(n, data.length - head);
        System.arraycopy(data, head, out, 0, first);
        System.arraycopy(data, 0, out, first, n - first);
        head = (head + n) % data.length;
        readable -= n;
        notifyAll();
        return out;
    }

    public int fetchInt() {
        return (int) fetchLittleEndian(4);
    }

    public long fetchLong() {
        return fetchLittleEndian(8);
    }

    private long fetchLittleEndian(int size) {
        byte[] bytes = fetchData(size);
        long value = 0;
        for (int i = 0; i < size; i++) {
            value |= (long) (bytes[i] & 0xff) << (8 * i);
        }
        return value;
    }

    public synchronized void clear() {
        head = 0;
        readable = 0;
        notifyAll();
    }
}
