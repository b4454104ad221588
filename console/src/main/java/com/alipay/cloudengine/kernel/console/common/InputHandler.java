package com.alipay.cloudengine.kernel.console.common;

import com.alipay.cloudengine.kernel.console.telnet.TelnetInputScanner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thread that reads the raw input and hands each byte to the scanner; when the input ends, the
 * console's input ends too.
 */
public class InputHandler extends Thread {

    /**
     * A subclass must set this before start, otherwise the first byte read throws
     * NullPointerException.
     */
    protected TelnetInputScanner     inputScanner;
    private final InputStream        input;
    private final ConsoleInputStream in;

    public InputHandler(InputStream input, ConsoleInputStream in, OutputStream out) {
        super("CE console input");
        setDaemon(true);
        this.input = input;
        this.in = in;
    }

    @Override
    public void run() {
        try {
            for (int b = input.read(); b != -1; b = input.read()) {
                inputScanner.scan(b);
            }
        } catch (IOException e) {
            // the connection is gone
        } finally {
            // Closing in finally lets the console thread's read return -1 whether the input ended
            // or failed.
            in.close();
        }
    }
}
