/*
 * Hands out new BundleManifest objects, whose constructor is package-private, to code outside this
 * package.
 */
package com.alipay.cloudengine.util.osgi.manifest;

public final class BundleManifestFactory {

    private BundleManifestFactory() {
    }

    /** An empty manifest, Manifest-Version 1.0. */
    public static BundleManifest createBundleManifest() {
        return new BundleManifest();
    }
}
