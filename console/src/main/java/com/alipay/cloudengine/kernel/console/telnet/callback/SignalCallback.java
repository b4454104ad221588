package com.alipay.cloudengine.kernel.console.telnet.callback;

/**
 * Told of a ConsoleSignal the user typed.
 */
public interface SignalCallback {
    /**
     * signal is the ConsoleSignal constant, and Ctrl+C gives ConsoleSignal.stop. Called from
     * within scan.
     */
    void signal(int signal);
}
