package com.alipay.cloudengine.kernel.osgi;

import org.eclipse.osgi.framework.internal.core.BundleHost;
import org.osgi.framework.Bundle;

public final class EquinoxUtils {

    private EquinoxUtils() {
    }

    /**
     * The bundle's class loader; null for fragments, the system bundle and bundles that are not
     * resolved.
     */
    public static ClassLoader getBundleClassLoader(Bundle bundle) {
        return bundle instanceof BundleHost ? ((BundleHost) bundle).getClassLoader() : null;
    }
}
