package com.alipay.cloudengine.kernel.osgi;

import org.eclipse.osgi.framework.internal.core.BundleHost;
import org.osgi.framework.Bundle;

/**
 * Depends on the Equinox internal BundleHost class, so it yields a loader only under Equinox.
 */
public final class EquinoxUtils {

    private EquinoxUtils() {
    }

    /**
     * The bundle's class loader; null for fragments, bundles that are not resolved and bundles
     * whose class loader cannot be made.
     */
    public static ClassLoader getBundleClassLoader(Bundle bundle) {
        try {
            return bundle instanceof BundleHost ? ((BundleHost) bundle).getClassLoader() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
