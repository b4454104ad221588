package com.alipay.cloudengine.launcher.lib;

/** Test class of the jar addCustomClasspath or addPluginClasspath adds. */
public class CustomLib {
    /**
     * Always "unwoven"; any other value means the loaded bytes were transformed.
     */
    public static String mark() {
        return "unwoven";
    }
}
