package com.alipay.cloudengine.launcher.lib;

/** Test class served from a jar on a class loader's own class path. */
public class LibClass {
    /**
     * Always "unwoven"; any other value means the loaded bytes were transformed.
     */
    public static String mark() {
        return "unwoven";
    }
}
