/*
 * Runs a console command by reflection against the CECommandProvider array given at construction,
 * searching it in array order. Failures and unknown commands are reported on the interpreter's own
 * output.
 */
package com.alipay.cloudengine.kernel.console.command.interpreter;

import com.alipay.cloudengine.kernel.console.telnet.CloudEngineConsole;
import com.alipay.cloudengine.kernel.console.telnet.TelnetConsoleSession;
import com.alipay.cloudengine.kernel.spi.cmd.CECommandProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.internal.core.FrameworkCommandInterpreter;

/**
 * Interprets one console line: its arguments, and the output to the console's writer.
 */
public class CECommandInterpreter extends FrameworkCommandInterpreter {

    private static final String        NO_APP = "ce";

    private final String               cmdline;
    private final CECommandProvider[]  providers;

    public CECommandInterpreter(String cmdline, CECommandProvider[] providers,
                                CloudEngineConsole console, TelnetConsoleSession session) {
        super(cmdline, providers, console);
        this.cmdline = cmdline;
        this.providers = providers;
    }

    /**
     * Runs the public _cmd(CommandInterpreter) of the first provider that has it.
     */
    @Override
    public Object execute(String cmd) {
        for (CECommandProvider provider : providers) {
            Method method;
            try {
                // getMethod finds only public methods, inherited ones included. A command "ss"
                // looks for _ss(CommandInterpreter), and a provider without that method is
                // skipped.
                method = provider.getClass().getMethod("_" + cmd, CommandInterpreter.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                // The method receives this interpreter, through which it reads its arguments and
                // writes its output.
                return method.invoke(provider, this);
            } catch (InvocationTargetException e) {
                // The first provider that has the method ends the search even when the call fails.
                // For an exception thrown inside the command, the cause is printed rather than the
                // reflection wrapper, and null is returned.
                printStackTrace(e.getTargetException());
            } catch (Exception e) {
                printStackTrace(e);
            }
            return null;
        }
        // Reached only when no provider has the method; the message printed carries the command
        // name.
        println("没有找到命令:" + cmd);
        return null;
    }

    public String getCmdline() {
        return cmdline;
    }

    /** The application the line works on; "ce", the kernel: no session selects an app. */
    public String getApp() {
        return NO_APP;
    }
}
