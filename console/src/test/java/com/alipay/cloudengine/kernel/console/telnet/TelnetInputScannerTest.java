/*
 * Drives TelnetInputScanner byte by byte and checks three results: the lines it queues on a
 * ConsoleInputStream, the echo written to a byte buffer, and the callback events recorded in
 * order.
 */
package com.alipay.cloudengine.kernel.console.telnet;

import static org.junit.Assert.assertEquals;

import com.alipay.cloudengine.kernel.console.common.ConsoleInputStream;
import com.alipay.cloudengine.kernel.console.common.ConsoleSignal;
import com.alipay.cloudengine.kernel.console.telnet.callback.Callback;
import com.alipay.cloudengine.kernel.console.telnet.callback.SignalCallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TelnetInputScannerTest {

    private final ConsoleInputStream    in      = new ConsoleInputStream();
    private final ByteArrayOutputStream echo    = new ByteArrayOutputStream();
    private final List<String>          events  = new ArrayList<String>();
    private final TelnetInputScanner    scanner = new TelnetInputScanner(in, echo, new Callback() {
        public void finished() {
            events.add("finished");
        }
    }, new SignalCallback() {
        public void signal(int signal) {
            events.add("signal " + signal);
        }
    });

    private void scan(int... bytes) throws Exception {
        for (int b : bytes) {
            scanner.scan(b);
        }
    }

    private void scan(String text) throws Exception {
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            // Masking gives the scanner values from 0 to 255, so the UTF-8 bytes of 中 arrive
            // non-negative.
            scanner.scan(b & 0xFF);
        }
    }

    private List<String> lines() throws Exception {
        // Closing first makes the reader stop at the end of the queued input instead of waiting,
        // so call this only after all scans.
        in.close();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<String>();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line);
        }
        return lines;
    }

    @Test
    public void telnetCommandsAndKeySequencesAreConsumed() throws Exception {
        scan(255, 251, 1); // IAC WILL ECHO
        scan("s");
        scan(255, 250, 24, 0, 'x', 't', 'e', 'r', 'm', 255, 240); // IAC SB TERMINAL-TYPE ... IAC SE
        scan(27, '[', 'A', 27, '[', '3', '~'); // up, delete
        scan("s\r\n");
        assertEquals("[ss]", lines().toString());
        // Telnet commands and key sequences produce no echo; only the typed "ss" and the line end
        // come back.
        assertEquals("ss\n", echo.toString("UTF-8"));
    }

    @Test
    public void backspaceRemovesTheLastCharacterWholeAndCrOrLfEndsALine() throws Exception {
        scan("lx");
        scan(8);
        scan("s 中");
        scan(127);
        scan("\r");
        scan(8); // nothing left to remove
        scan("ss\nb 1\r\0");
        // Trace: after "lx", BS drops x. After "s 中", DEL drops all three bytes of 中, and CR ends
        // "ls ". The BS on the empty line removes and echoes nothing. LF ends "ss", CR ends "b 1",
        // and the NUL after it is dropped.
        assertEquals("[ls , ss, b 1]", lines().toString());
        assertEquals("lx\b \bs 中\b \b\nss\nb 1\n", echo.toString("UTF-8"));
    }

    @Test
    public void ctrlCSignalsStopAndCtrlDFinishes() throws Exception {
        scan(ConsoleSignal.stop);
        scan(ConsoleSignal.quit);
        assertEquals("[signal 3, finished]", events.toString());
        // Neither signal byte adds to the line, so no line is queued.
        assertEquals("[]", lines().toString());
    }
}
