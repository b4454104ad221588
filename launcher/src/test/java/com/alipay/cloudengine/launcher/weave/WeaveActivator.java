/*
 * Stores the kernel home and registers itself as a BusinessClassLoaderListener. For each business
 * class loader it prints the manifest map's app_name and returns a one-element list naming
 * listener.jar in the kernel home. It prints the loader's class name once the loader is created.
 */
package com.alipay.cloudengine.launcher.weave;

import com.alipay.cloudengine.extensions.hook.BusinessClassLoaderListener;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Test bundle: exports MarkTransformer and listens for business class loaders, giving each the
 * kernel home's listener.jar.
 */
public class WeaveActivator implements BundleActivator, BusinessClassLoaderListener {

    private String home;

    public void start(BundleContext context) {
        // The home is read before registering, since the listener callbacks build the jar path
        // from it.
        home = context.getProperty("com.alipay.cloudengine.kernel.home");
        context.registerService(BusinessClassLoaderListener.class.getName(), this, null);
    }

    public void stop(BundleContext context) {
    }

    public List<String> customClassLoaderResoucesPath(Map<String, Object> manifest, ClassLoader loader) {
        System.out.println("PROBE listener paths for " + manifest.get("app_name"));
        return Collections.singletonList(home + "/listener.jar");
    }

    public void businessClassLoaderCreated(Map<String, Object> manifest, ClassLoader loader) {
        System.out.println("PROBE listener created " + loader.getClass().getSimpleName());
    }
}
