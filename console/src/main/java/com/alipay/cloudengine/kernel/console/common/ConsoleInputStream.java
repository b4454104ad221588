package com.alipay.cloudengine.kernel.console.common;

import java.io.InputStream;
import java.util.LinkedList;

/**
 * The console's input: the lines a scanner has put together, read by the console thread. A read
 * waits for input and returns what is there; it ends (-1) once the stream is closed and drained.
 */
public class ConsoleInputStream extends InputStream {

    private final LinkedList<byte[]> lines = new LinkedList<byte[]>();
    private byte[]                   current;
    private int                      pos;
    private boolean                  closed;

    /**
     * Data added after close is still read, because queued lines are drained before the closed
     * check.
     */
    public synchronized void add(byte[] data) {
        lines.add(data);
        notifyAll();
    }

    @Override
    public synchronized int read() {
        if (!waitForData()) {
            return -1;
        }
        // Masking keeps a 0xFF byte at 255, so it is never mistaken for -1, end of stream.
        return current[pos++] & 0xFF;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        if (len == 0) {
            return 0;
        }
        if (!waitForData()) {
            return -1;
        }
        // A read never spans two queued lines; it returns at most what is left of the current one.
        int count = Math.min(len, current.length - pos);
        System.arraycopy(current, pos, b, off, count);
        pos += count;
        return count;
    }

    @Override
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    /** An interrupt (Ctrl+C) is meant for a running command, so a waiting read goes on waiting. */
    private boolean waitForData() {
        while (current == null || pos >= current.length) {
            if (!lines.isEmpty()) {
                current = lines.removeFirst();
                pos = 0;
            } else if (closed) {
                return false;
            } else {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // keep waiting
                }
            }
        }
        return true;
    }
}
