package com.alipay.cloudengine.launcher.probe;

/** Test class of a bundle whose loader weaves: MarkTransformer changes its mark. */
public class Woven {
    /**
     * Returns "unwoven" unless MarkTransformer rewrote this constant to "woven!!" before the class
     * was defined.
     */
    public static String mark() {
        return "unwoven";
    }
}
