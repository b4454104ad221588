/*
 * Serves the kernel's telnet console from inside the OSGi framework. start builds the help and
 * OSGi command providers and opens trackers for every CommandProvider and CECommandProvider
 * service. When ce.console.port is set, start also launches an acceptor thread that runs run. Each
 * accepted socket gets a session, a CloudEngineConsole on a thread of its own, and a
 * TelnetInputHandler whose callbacks shut that console down or interrupt its thread. The consoles
 * list is shared by these threads and stop, which closes the server, shuts each open console and
 * then releases the providers and trackers.
 */
package com.alipay.cloudengine.kernel.console;

import com.alipay.cloudengine.kernel.console.command.provider.HelpCommandProvider;
import com.alipay.cloudengine.kernel.console.command.provider.OSGiCommandProvider;
import com.alipay.cloudengine.kernel.console.common.ConsoleSignal;
import com.alipay.cloudengine.kernel.console.telnet.CloudEngineConsole;
import com.alipay.cloudengine.kernel.console.telnet.TelnetConsoleSession;
import com.alipay.cloudengine.kernel.console.telnet.TelnetInputHandler;
import com.alipay.cloudengine.kernel.console.telnet.callback.Callback;
import com.alipay.cloudengine.kernel.console.telnet.callback.SignalCallback;
import com.alipay.cloudengine.kernel.spi.cmd.CECommandProvider;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts the console: registers the kernel's command providers and serves telnet connections on
 * the port in the framework property ce.console.port, each with a console thread of its own.
 */
public class ConsoleActivator implements BundleActivator, Runnable {

    /**
     * When the property is absent no socket is opened, but the providers and trackers are still
     * started and stopped.
     */
    public static final String                               CONSOLE_PORT = "ce.console.port";

    private BundleContext                                    context;
    private HelpCommandProvider                              helpProvider;
    private OSGiCommandProvider                              osgiProvider;
    private ServiceTracker<CommandProvider, CommandProvider>     cpTracker;
    private ServiceTracker<CECommandProvider, CECommandProvider> cecpTracker;
    private ServerSocket                                     server;
    /**
     * Connection and console threads write this list while stop walks it; a copy-on-write list
     * gives stop a snapshot without locking.
     */
    private final List<CloudEngineConsole>                   consoles     = new CopyOnWriteArrayList<CloudEngineConsole>();

    public void start(BundleContext context) throws Exception {
        this.context = context;
        helpProvider = new HelpCommandProvider(context);
        osgiProvider = new OSGiCommandProvider(context);
        cpTracker = new ServiceTracker<CommandProvider, CommandProvider>(context,
            CommandProvider.class.getName(), null);
        cpTracker.open();
        cecpTracker = new ServiceTracker<CECommandProvider, CECommandProvider>(context,
            CECommandProvider.class.getName(), null);
        cecpTracker.open();
        String port = context.getProperty(CONSOLE_PORT);
        if (port != null) {
            // The value is trimmed before parsing, so " 2323 " works, and a non-numeric value
            // makes start throw NumberFormatException. Port 0 takes a free port, which
            // getLocalPort then puts in the thread name.
            server = new ServerSocket(Integer.parseInt(port.trim()));
            Thread acceptor = new Thread(this, "CE console telnet " + server.getLocalPort());
            // Being a daemon, the thread blocked in accept never keeps the VM alive.
            acceptor.setDaemon(true);
            acceptor.start();
        }
    }

    public void run() {
        // The loop ends once stop closes the server: the blocked accept throws, the catch swallows
        // it, and this check then sees the closed socket.
        while (!server.isClosed()) {
            try {
                connect(server.accept());
            } catch (IOException e) {
                // closed by stop, or a connection that failed at once
            }
        }
    }

    private void connect(Socket socket) throws IOException {
        TelnetConsoleSession session = new TelnetConsoleSession(socket);
        session.getOutput().autoSend();
        final CloudEngineConsole console = new CloudEngineConsole(context, session, false,
            cpTracker, cecpTracker);
        final Thread consoleThread = new Thread("CE console " + socket.getRemoteSocketAddress()) {
            public void run() {
                console.run();
                consoles.remove(console);
            }
        };
        TelnetInputHandler handler = new TelnetInputHandler(socket.getInputStream(),
            session.getInput(), session.getOutput(), new Callback() {
                public void finished() {
                    console.shutdown();
                }
            }, new SignalCallback() {
                public void signal(int signal) {
                    // Ctrl+C interrupts the console thread so that a running command stops; a read
                    // waiting in ConsoleInputStream ignores the interrupt.
                    if (signal == ConsoleSignal.stop) {
                        consoleThread.interrupt();
                    }
                }
            });
        // The console is listed before either thread starts, so a stop that races with the
        // connection still shuts it.
        consoles.add(console);
        handler.start();
        consoleThread.start();
    }

    public void stop(BundleContext context) throws Exception {
        if (server != null) {
            server.close();
        }
        for (CloudEngineConsole console : consoles) {
            console.shutdown();
        }
        helpProvider.stop();
        osgiProvider.stop();
        cecpTracker.close();
        cpTracker.close();
    }
}
