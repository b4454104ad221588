/*
 * Codes the console treats as stop and quit control signals.
 */
package com.alipay.cloudengine.kernel.console.common;

public abstract class ConsoleSignal {
    public static final int stop = 3; //CTRL+C

    public static final int quit = 4; //CTRL+D
}
