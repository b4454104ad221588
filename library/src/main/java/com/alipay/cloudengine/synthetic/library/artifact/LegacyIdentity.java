package com.alipay.cloudengine.synthetic.library.artifact;

import org.osgi.framework.Version;

/**
 * Who an artifact is: its type (such as "bundle"), name, version and the scope it lives in.
 */
public class LegacyIdentity {

    private final String  name;
    private final Version version;
    private final String  scopeName;

    /**
     * Stores name, version and scopeName as given, with no checks, so any of them may be null.
     */
    public LegacyIdentity(String type, String name, Version version, String scopeName) {
        this.name = name;
        this.version = version;
        this.scopeName = scopeName;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }

    public String getScopeName() {
        return scopeName;
    }
}
