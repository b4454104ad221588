/*
 * Command provider that declares no commands and returns null as its help.
 */
package com.alipay.cloudengine.kernel.console.command.provider;

import com.alipay.cloudengine.kernel.spi.cmd.CECommandProvider;

public class CEInfoCommandProvider implements CECommandProvider {

    @Override
    public String getHelp() {
        return null;
    }
}
