/*
 * Receives the bytes of one connection one at a time and keeps a small state machine plus the line
 * being typed. In any state other than DATA, a byte only advances that state. In DATA, a byte
 * opens a telnet command or an escape sequence, ends or edits the line, fires a callback, or is
 * stored and echoed. Each finished line goes, with a trailing newline, into the ConsoleInputStream
 * that the console thread reads.
 */
package com.alipay.cloudengine.kernel.console.telnet;

import com.alipay.cloudengine.kernel.console.common.ConsoleInputStream;
import com.alipay.cloudengine.kernel.console.common.ConsoleSignal;
import com.alipay.cloudengine.kernel.console.common.KEYS;
import com.alipay.cloudengine.kernel.console.telnet.callback.Callback;
import com.alipay.cloudengine.kernel.console.telnet.callback.SignalCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Turns the bytes a telnet client sends into console lines: telnet commands (IAC ...) and key
 * escape sequences are consumed, typed characters are echoed, backspace edits the line, CR or LF
 * ends it, Ctrl+C and Ctrl+D go to the callbacks.
 */
public class TelnetInputScanner {

    private static final int   IAC  = 255;
    private static final int   SB   = 250;
    private static final int   SE   = 240;
    private static final int   WILL = 251;
    private static final int   DONT = 254;
    private static final int   ESC  = 27;
    private static final int   BS   = 8;
    private static final int   DEL  = 127;

    /**
     * DATA is ordinary typing; the other states track how far the scanner is into a telnet
     * command, an option, a subnegotiation or a key escape.
     */
    private enum State {
        DATA, COMMAND, OPTION, SUBNEGOTIATION, SUBNEGOTIATION_IAC, ESCAPE
    }

    private final ConsoleInputStream in;
    private final OutputStream       out;
    private final Callback           callback;
    private final SignalCallback     signalCallback;

    /**
     * The buffer grows by doubling and length counts the bytes in use; a 129th byte turns the
     * 128-byte array into a 256-byte one.
     */
    private byte[]                   line = new byte[128];
    private int                      length;
    private State                    state = State.DATA;
    /**
     * Only CR sets this flag and the next byte of any kind clears it, so an LF right after CR does
     * not end a second, empty line.
     */
    private boolean                  afterCR;
    private final StringBuilder      escape = new StringBuilder();

    public TelnetInputScanner(ConsoleInputStream in, OutputStream out, Callback callback,
                              SignalCallback signalCallback) {
        this.in = in;
        this.out = out;
        this.callback = callback;
        this.signalCallback = signalCallback;
    }

    public void scan(int b) throws IOException {
        boolean lineEndBefore = afterCR;
        afterCR = false;
        switch (state) {
            case COMMAND:
                // After IAC, SB opens a subnegotiation, WILL through DONT (251-254) take one
                // option byte, and any other byte completes the command. So IAC WILL 1 runs DATA,
                // COMMAND, OPTION, DATA.
                state = b == SB ? State.SUBNEGOTIATION : b >= WILL && b <= DONT ? State.OPTION
                    : State.DATA;
                return;
            case OPTION:
                state = State.DATA;
                return;
            case SUBNEGOTIATION:
                // Subnegotiation bytes are skipped until IAC SE; IAC followed by any other byte
                // stays inside the subnegotiation.
                state = b == IAC ? State.SUBNEGOTIATION_IAC : State.SUBNEGOTIATION;
                return;
            case SUBNEGOTIATION_IAC:
                state = b == SE ? State.DATA : State.SUBNEGOTIATION;
                return;
            case ESCAPE:
                // Bytes are collected until checkEscape names a key or returns UNKNOWN. The key is
                // only consumed and never changes the line.
                escape.append((char) b);
                if (checkEscape(escape.toString()) != KEYS.UNFINISHED) {
                    state = State.DATA;
                }
                return;
            default:
                break;
        }
        switch (b) {
            case IAC:
                state = State.COMMAND;
                break;
            case ESC:
                escape.setLength(0);
                state = State.ESCAPE;
                break;
            case '\r':
                afterCR = true;
                endLine();
                break;
            case '\n':
                if (!lineEndBefore) {
                    endLine();
                }
                break;
            case BS:
            case DEL:
                backspace();
                break;
            case ConsoleSignal.stop:
                signalCallback.signal(ConsoleSignal.stop);
                break;
            case ConsoleSignal.quit:
                callback.finished();
                break;
            default:
                // Other control bytes are dropped, so the NUL a client sends after CR is ignored.
                // Bytes of 128 and above are kept, so UTF-8 characters stay whole.
                if (b >= ' ' || b == '\t') {
                    if (length == line.length) {
                        line = Arrays.copyOf(line, length * 2);
                    }
                    line[length++] = (byte) b;
                    echo(b);
                }
        }
    }

    /**
     * The key an escape sequence (what follows ESC) stands for; UNFINISHED while more must come.
     */
    static KEYS checkEscape(String sequence) {
        // For example, ESC [ 3 ~ gives "[" and then "[3", both unfinished, then "[3~", whose tail
        // "3~" is DEL. A single byte such as "A" after ESC leaves an empty tail, which is UNKNOWN,
        // so that byte is swallowed.
        if (sequence.equals("[") || sequence.equals("O") || sequence.matches("\\[\\d")) {
            return KEYS.UNFINISHED;
        }
        switch (sequence.substring(1)) {
            case "A":
                return KEYS.UP;
            case "B":
                return KEYS.DOWN;
            case "C":
                return KEYS.RIGHT;
            case "D":
                return KEYS.LEFT;
            case "E":
            case "G":
                return KEYS.CENTER;
            case "H":
            case "1~":
                return KEYS.HOME;
            case "F":
            case "4~":
                return KEYS.END;
            case "5~":
                return KEYS.PGUP;
            case "6~":
                return KEYS.PGDN;
            case "2~":
                return KEYS.INS;
            case "3~":
                return KEYS.DEL;
            default:
                return KEYS.UNKNOWN;
        }
    }

    private void endLine() throws IOException {
        // The copy is one byte longer to carry the newline a line reader needs; resetting length
        // reuses the buffer for the next line.
        byte[] data = Arrays.copyOf(line, length + 1);
        data[length] = '\n';
        length = 0;
        echo('\n');
        in.add(data);
    }

    /** Removes the last character, with all the bytes of a UTF-8 character. */
    private void backspace() throws IOException {
        if (length == 0) {
            return;
        }
        // UTF-8 continuation bytes match 10xxxxxx. For 中 (E4 B8 AD), the loop drops AD and B8 and
        // the decrement below drops E4.
        while (length > 1 && (line[length - 1] & 0xC0) == 0x80) {
            length--;
        }
        length--;
        // BS, space, BS erases one cell on the terminal, however many bytes were removed.
        out.write(new byte[] { BS, ' ', BS });
        out.flush();
    }

    private void echo(int b) throws IOException {
        out.write(b);
        out.flush();
    }
}
