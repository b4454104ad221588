package com.alipay.cloudengine.launcher.lib;

/** Test class of the jar a BusinessClassLoaderListener adds. */
public class ListenerLib {
    /**
     * Always "unwoven"; any other value means the loaded bytes were transformed.
     */
    public static String mark() {
        return "unwoven";
    }
}
