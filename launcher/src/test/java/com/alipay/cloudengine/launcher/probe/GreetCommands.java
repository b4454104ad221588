/*
 * On start, registers itself as a CECommandProvider service and offers three console commands
 * through underscore-prefixed methods. greet takes a required -n option, wait sleeps up to a
 * minute unless interrupted, and stopbundle stops a bundle by numeric id.
 */
package com.alipay.cloudengine.launcher.probe;

import com.alipay.cloudengine.kernel.console.command.provider.AbstractCommandProvider;
import com.alipay.cloudengine.kernel.spi.cmd.CECommandProvider;
import com.alipay.cloudengine.kernel.spi.cmd.CmdDescriptrion;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Test bundle: console commands of another bundle, registered as a CECommandProvider service.
 */
public class GreetCommands extends AbstractCommandProvider implements BundleActivator {

    private BundleContext context;

    public GreetCommands() {
        // The inherited parser must be set here, before parserCommand runs. The -n option is
        // itself required and takes a required argument.
        parser = new OptionParser();
        parser.accepts("n", "who to greet").withRequiredArg().required();
    }

    public void start(BundleContext context) {
        this.context = context;
        context.registerService(CECommandProvider.class.getName(), this, null);
        System.out.println("PROBE greet ready");
    }

    public void stop(BundleContext context) {
    }

    @CmdDescriptrion(des = "Greets someone.", bnf = "-n <name>")
    public void _greet(CommandInterpreter intp) {
        // When parserCommand gives null, no greeting is printed.
        OptionSet options = parserCommand(intp);
        if (options != null) {
            intp.println("hello " + options.valueOf("n"));
        }
    }

    @CmdDescriptrion(des = "Waits until the command is interrupted.")
    public void _wait(CommandInterpreter intp) {
        intp.println("waiting");
        try {
            // The sleep lasts sixty seconds, and the printed line tells whether an interrupt
            // arrived before it ended.
            Thread.sleep(60000);
            intp.println("not interrupted");
        } catch (InterruptedException e) {
            intp.println("interrupted");
        }
    }

    @CmdDescriptrion(des = "Stops a bundle.", bnf = "<id>")
    public void _stopbundle(CommandInterpreter intp) throws Exception {
        // A non-numeric id throws NumberFormatException out of the command.
        context.getBundle(Long.parseLong(intp.nextArgument())).stop();
    }
}
