/*
 * Input handler for a console session. The base InputHandler is built from the raw input, the
 * console input stream and the output. The inherited inputScanner is then set to a
 * ConsoleInputScanner, which also receives the session and the bundle context.
 */
package com.alipay.cloudengine.kernel.console.supportability;

import com.alipay.cloudengine.kernel.console.common.ConsoleInputStream;
import com.alipay.cloudengine.kernel.console.common.InputHandler;
import com.alipay.cloudengine.kernel.console.telnet.TelnetConsoleSession;

import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.BundleContext;

public class ConsoleInputHandler  extends InputHandler {

    public ConsoleInputHandler(TelnetConsoleSession consoleSession,
                            InputStream input,
                            ConsoleInputStream in,
                            OutputStream out, BundleContext context) {
        super(input, in, out);
        inputScanner = new ConsoleInputScanner(consoleSession, in, out, context);
    }

}
