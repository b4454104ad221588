/*
 * Keeps the kernel version in a volatile static, so a value set on one thread is seen by the
 * others.
 */
package com.alipay.cloudengine.util.metrics;

/**
 * Holds the kernel's metrics.
 */
public final class MetricsHolder {

    private static volatile String cloudEngineVersion;

    private MetricsHolder() {
    }

    public static void setCloudEngineVersion(String version) {
        cloudEngineVersion = version;
    }
}
