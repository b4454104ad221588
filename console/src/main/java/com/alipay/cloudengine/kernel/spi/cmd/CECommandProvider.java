package com.alipay.cloudengine.kernel.spi.cmd;

import org.eclipse.osgi.framework.console.CommandProvider;

/**
 * A provider of CE console commands: each public method _name(CommandInterpreter) is the command
 * "name". Register it as a service under this interface's name.
 */
public interface CECommandProvider extends CommandProvider {
}
