package com.alipay.cloudengine.instrument.agent;

import java.lang.instrument.Instrumentation;

/**
 * Agent loaded into the running VM by DefaultInstrumentAttachService; it keeps the VM's
 * Instrumentation for the kernel.
 */
public class LoadedAgent {

    /**
     * Null until agentmain runs; volatile so a reading thread sees the value agentmain stored.
     */
    private static volatile Instrumentation instrumentation;

    public static void agentmain(String args, Instrumentation inst) {
        instrumentation = inst;
    }

    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }
}
