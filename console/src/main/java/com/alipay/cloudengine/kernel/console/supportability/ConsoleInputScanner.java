/*
 * Reuses the telnet scanner's line editing for another kind of session; only the two callbacks
 * differ.
 */
package com.alipay.cloudengine.kernel.console.supportability;

import com.alipay.cloudengine.kernel.console.common.ConsoleInputStream;
import com.alipay.cloudengine.kernel.console.telnet.TelnetConsoleSession;
import com.alipay.cloudengine.kernel.console.telnet.TelnetInputScanner;
import com.alipay.cloudengine.kernel.console.telnet.callback.Callback;
import com.alipay.cloudengine.kernel.console.telnet.callback.SignalCallback;

import java.io.OutputStream;

import org.osgi.framework.BundleContext;

/**
 * Scanner for a session that is not a telnet connection's: Ctrl+D closes the session, Ctrl+C is
 * ignored.
 */
public class ConsoleInputScanner extends TelnetInputScanner {

    public ConsoleInputScanner(final TelnetConsoleSession consoleSession, ConsoleInputStream in,
                               OutputStream out, BundleContext context) {
        super(in, out, new Callback() {
            public void finished() {
                // Ctrl+D closes the whole session, and its input then ends the way the session's
                // doClose decides.
                consoleSession.close();
            }
        }, new SignalCallback() {
            // Left empty, so ConsoleSignal.stop interrupts nothing for this kind of session.
            public void signal(int signal) {
            }
        });
    }
}
