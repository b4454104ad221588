package com.alipay.cloudengine.kernel.console.telnet;

import com.alipay.cloudengine.kernel.console.common.ConsoleOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p/>
 * telnet输出流
 */
public class TelnetOutputStream extends ConsoleOutputStream {
    /**
     * Telnet option offers. With the server echoing and go-ahead suppressed, clients usually
     * switch to character-at-a-time input. The DO requests ask the client to report window size
     * and terminal type.
     */
    static final byte[] autoMessage = new byte[]{(byte) 0xFF, /* IAC */
            (byte) 0xFB, /* WILL */
            (byte) 0x01, /* ECHO */
            (byte) 0xFF, /* IAC */
            (byte) 0xFB, /* WILL */
            (byte) 0x03, /* Suppress Go Ahead */
            (byte) 0xFF, /* IAC */
            (byte) 0xFD, /* DO */
            (byte) 0x1F, /* Negotiate About Window Size */
            (byte) 0xFF, /* IAC */
            (byte) 0xFD, /* DO */
            (byte) 0x18   /* Terminal Type */};

    public TelnetOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Flushed at once so the client gets the negotiation before any later output.
     */
    public synchronized void autoSend() throws IOException {
        write(autoMessage);
        flush();
    }

}
