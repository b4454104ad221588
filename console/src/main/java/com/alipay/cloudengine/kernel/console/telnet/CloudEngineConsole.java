/*
 * Runs a line-oriented command loop for one console session: it prints the prompt, reads a line,
 * and hands it to a fresh CECommandInterpreter that executes the first argument as the command
 * name against the CE command providers. As a Runnable, run drives the loop, which ends at end of
 * input or once shutdown is set. shutdown closes the session at most once. getServices merges the
 * standard and CE command providers, while getCEServices returns only the CE ones.
 */
package com.alipay.cloudengine.kernel.console.telnet;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;
import com.alipay.cloudengine.kernel.spi.cmd.CECommandProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.osgi.framework.internal.core.FrameworkConsole;
import org.eclipse.osgi.framework.internal.core.FrameworkProperties;
import org.eclipse.osgi.framework.internal.core.Util;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class CloudEngineConsole extends FrameworkConsole implements Runnable {

    private final BufferedReader in;
    private final PrintWriter out;
    private final BundleContext context;
    private final ServiceTracker<CommandProvider, CommandProvider> cptracker;
    private final ServiceTracker<CECommandProvider, CECommandProvider> cecpTracker;

    private final TelnetConsoleSession consoleSession;
    
    private final boolean isSystemInOut;
    
    static final String defaultEncoding = "iso8859-1"; //$NON-NLS-1$
    /**
     * The charset comes from osgi.console.encoding, else file.encoding, else iso8859-1. The reader
     * and writer below fall back to the platform default if that charset is unsupported.
     */
    static final String encoding = FrameworkProperties.getProperty("osgi.console.encoding", FrameworkProperties.getProperty("file.encoding", defaultEncoding)); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * True when either osgi.dev or osgi.console.blockOnReady is set to any value; it enables
     * ready-polling on standard input.
     */
    static final private boolean blockOnready = (FrameworkProperties.getProperty("osgi.dev") != null) || (FrameworkProperties.getProperty("osgi.console.blockOnReady") != null); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * volatile so the loop thread sees a shutdown requested from another thread between reads.
     */
    volatile boolean shutdown = false;

    public CloudEngineConsole(BundleContext context,
                              TelnetConsoleSession consoleSession,
                              boolean isSystemInOut,
                              ServiceTracker<CommandProvider, CommandProvider> cptracker,
                              ServiceTracker<CECommandProvider, CECommandProvider> cecpTracker) {
        super(context, consoleSession, isSystemInOut, cptracker);
        this.context = context;
        this.cptracker = cptracker;
        this.cecpTracker = cecpTracker;
        this.isSystemInOut = isSystemInOut;
        this.consoleSession = consoleSession;

        this.in = CloudEngineConsole.createBufferedReader(consoleSession.getInput());
        this.out = CloudEngineConsole.createPrintWriter(consoleSession.getOutput());
    }

    static BufferedReader createBufferedReader(InputStream _in) {
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(_in, encoding));
        } catch (final UnsupportedEncodingException uee) {
            reader = new BufferedReader(new InputStreamReader(_in));
        }
        return reader;
    }

    static PrintWriter createPrintWriter(OutputStream _out) {
        PrintWriter writer;
        try {
            // Auto-flush fires only on println, printf and format, and print output waits in the
            // BufferedWriter, which is why runConsole flushes right after printing the prompt.
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(_out, encoding)), true);
        } catch (final UnsupportedEncodingException uee) {
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(_out)), true);
        }
        return writer;

    }

    public PrintWriter getWriter() {
        return out;
    }

    @Override
    public void run() {
        // The finally block closes the session even when runConsole exits through an unchecked
        // exception.
        try {
            runConsole();
        } finally {
            shutdown();
        }
    }

    private void runConsole() {
        while (!shutdown) {
            out.print(consoleSession.getConsolePrompt());
            out.flush();

            String cmdline = null;
            try {
            	//只有当使用系统标准输入输出时候才轮询ready.
            	if(blockOnready && isSystemInOut) {
            		try {
            			while (!in.ready()) {
            				Thread.sleep(300);
            			}
            			cmdline = in.readLine();
            		} catch (InterruptedException e) {
                    }
            	} else {
            		cmdline = in.readLine();
            	}
            } catch (IOException ioe) {
                // Once shutdown is set, read failures are no longer reported.
                if (!shutdown) {
                    ioe.printStackTrace(out);
                }
            }
            // Null means end of stream, a failed read or an interrupted poll; leaving the loop
            // lets run shut down.
            if (cmdline == null) {
                break;
            }
            // Checked again because shutdown may have been set while the read was blocked.
            if (!shutdown) {
                docommand(cmdline);
            }
        }
    }

    @Override
    protected void docommand(String cmdline) {
        // Empty lines are skipped. Every other line gets its own interpreter, and the CE provider
        // list is rebuilt for each command.
        if (cmdline == null || cmdline.length() <= 0) {
            return;
        }
        final CommandInterpreter intcp = new CECommandInterpreter(cmdline, getCEServices(), this, consoleSession);
        String command = intcp.nextArgument();
        // When there is no first argument, nothing is executed.
        if (command != null) {
            intcp.execute(command);
        }
    }

    @Override
    public String getInput() {
        // this is used by the command interpreter to get further input.
        // only single line input is supported.
        String input;
        try {
            // Reads from the same reader as the loop, so it consumes the next typed line. It
            // returns null at end of stream and an empty string on IOException, and echoes the
            // line to System.out inside angle brackets.
            input = in.readLine();
            System.out.println("<" + input + ">");
        }
        catch (IOException e) {
            //ignore
            input = "";
        }
        return input;
    }

    /**
     * Get a list of services which implement the CommandProvider or the CECommandProvider interface
     */
    public CommandProvider[] getServices() {
        ServiceReference<CECommandProvider>[] ceServiceRefs = cecpTracker.getServiceReferences();
        ServiceReference<CommandProvider>[] serviceRefs = cptracker.getServiceReferences();

        List<CommandProvider> list = new ArrayList<CommandProvider>();
        if (serviceRefs != null) {
            // Only the standard providers are sorted; the CE providers follow them in the
            // tracker's order and are fetched through the bundle context.
            Util.dsort(serviceRefs, 0, serviceRefs.length);
            for (ServiceReference<CommandProvider> sf : serviceRefs) {
                list.add(context.getService(sf));
            }

        }
        if (ceServiceRefs != null) {
            for (ServiceReference<CECommandProvider> sf : ceServiceRefs) {
                list.add(context.getService(sf));
            }
        }
        return list.toArray(new CommandProvider[list.size()]);
    }

    /**
     * Get a list of services which implement the CECommandProvider interface
     */
    public CECommandProvider[] getCEServices() {
        ServiceReference<CECommandProvider>[] ceServiceRefs = cecpTracker.getServiceReferences();

        List<CECommandProvider> list = new ArrayList<CECommandProvider>();
        if (ceServiceRefs != null) {
            // Unlike getServices, the CE references are sorted here and resolved through the
            // tracker rather than the bundle context. No references yields an empty array.
            Util.dsort(ceServiceRefs, 0, ceServiceRefs.length);
            for (ServiceReference<CECommandProvider> sf : ceServiceRefs) {
                list.add(cecpTracker.getService(sf));
            }
        }
        return list.toArray(new CECommandProvider[list.size()]);
    }
    
    public synchronized void shutdown() {
        // synchronized together with the flag check means repeat calls, such as run's finally
        // after an external shutdown, close the session only once.
        if (shutdown)
            return;
        shutdown = true;
        consoleSession.close();
    }
}
