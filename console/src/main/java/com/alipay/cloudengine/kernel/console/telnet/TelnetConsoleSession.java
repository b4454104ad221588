/*
 * Binds one accepted socket to the console's input and output streams and closes both sides of it
 * together.
 */
package com.alipay.cloudengine.kernel.console.telnet;

import com.alipay.cloudengine.kernel.console.common.ConsoleInputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.eclipse.osgi.framework.console.ConsoleSession;

/**
 * One telnet connection to the console.
 */
public class TelnetConsoleSession extends ConsoleSession {

    private final Socket             socket;
    private final ConsoleInputStream input = new ConsoleInputStream();
    private final TelnetOutputStream output;

    public TelnetConsoleSession(Socket socket) throws IOException {
        this.socket = socket;
        // Written bytes stay in the buffer until a flush, or until the buffer fills.
        this.output = new TelnetOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    @Override
    public ConsoleInputStream getInput() {
        return input;
    }

    @Override
    public TelnetOutputStream getOutput() {
        return output;
    }

    @Override
    protected void doClose() {
        // Closing the input first lets a waiting console read drain what is already queued and
        // then return -1; only after that does the socket close.
        input.close();
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public String getConsolePrompt() {
        return "ce> ";
    }
}
