/*
 * Input handler for a telnet connection. The base InputHandler gets the raw input, the console
 * input stream and the telnet output stream. The inherited inputScanner is then set to a
 * TelnetInputScanner, which also receives the general callback and the signal callback.
 */
package com.alipay.cloudengine.kernel.console.telnet;

import com.alipay.cloudengine.kernel.console.common.ConsoleInputStream;
import com.alipay.cloudengine.kernel.console.common.ConsoleOutputStream;
import com.alipay.cloudengine.kernel.console.common.InputHandler;
import com.alipay.cloudengine.kernel.console.telnet.callback.Callback;
import com.alipay.cloudengine.kernel.console.telnet.callback.SignalCallback;

import java.io.InputStream;

public class TelnetInputHandler extends InputHandler {

    public TelnetInputHandler(InputStream input,
                            ConsoleInputStream in,
                            ConsoleOutputStream out,
                            Callback callback,
                            SignalCallback signalCallback) {
        super(input, in, out);
        inputScanner = new TelnetInputScanner(in, out, callback, signalCallback);
    }

}
