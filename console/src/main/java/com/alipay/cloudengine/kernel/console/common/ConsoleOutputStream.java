package com.alipay.cloudengine.kernel.console.common;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The console's output to a terminal: each line end goes out as CR LF.
 */
public class ConsoleOutputStream extends OutputStream {

    protected final OutputStream out;
    private int                  previous;

    public ConsoleOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        // Example: "a\nb" goes out as "a\r\nb", and a "\r\n" already present is not doubled.
        if (b == '\n' && previous != '\r') {
            out.write('\r');
        }
        out.write(b);
        previous = b;
    }

    @Override
    public synchronized void flush() throws IOException {
        out.flush();
    }
}
