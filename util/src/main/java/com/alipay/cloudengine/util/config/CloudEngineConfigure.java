package com.alipay.cloudengine.util.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The kernel's configuration: the framework properties (Equinox keeps them, config.ini's among
 * them, in the system properties) as they were when it was first asked for, and what the kernel
 * adds to them since.
 */
public final class CloudEngineConfigure {

    private static final CloudEngineConfigure INSTANCE = new CloudEngineConfigure();

    /**
     * ConcurrentHashMap rejects null keys and values; getConfig hands out this live map, so a
     * caller's put changes it for all.
     */
    private final Map<String, String> config = new ConcurrentHashMap<String, String>();

    private CloudEngineConfigure() {
        // stringPropertyNames skips non-String entries; the copy is taken once, when the class
        // initializes.
        for (String name : System.getProperties().stringPropertyNames()) {
            config.put(name, System.getProperty(name));
        }
    }

    public static CloudEngineConfigure getCloudEngineConfigure() {
        return INSTANCE;
    }

    public Map<String, String> getConfig() {
        return config;
    }
}
