package com.alipay.cloudengine.kernel.console.telnet.callback;

/**
 * Told when the user has finished the session (Ctrl+D).
 */
public interface Callback {
    /**
     * Called from within scan, on the thread that feeds it bytes.
     */
    void finished();
}
