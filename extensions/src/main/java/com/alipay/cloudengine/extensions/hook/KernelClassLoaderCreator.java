/*
 * Chooses a kernel class loader kind for a bundle from its manifest headers, checked in a fixed
 * order: synthetic, then Ace, then plugin, with a plain KernelBundleClassLoader as the fallback.
 * The first header whose value passes OsgiFrameworkUtils.hasText decides. A bundle carrying both
 * the synthetic and Ace headers therefore gets a legacy loader.
 */
package com.alipay.cloudengine.extensions.hook;

import com.alipay.cloudengine.extensions.equinox.KernelAceClassLoader;
import com.alipay.cloudengine.extensions.equinox.KernelAceLoader;
import com.alipay.cloudengine.extensions.equinox.KernelBundleClassLoader;
import com.alipay.cloudengine.extensions.equinox.KernelLegacyClassLoader;
import com.alipay.cloudengine.extensions.equinox.KernelLegacySpringClassLoader;
import com.alipay.cloudengine.extensions.equinox.KernelPluginClassLoader;
import com.alipay.cloudengine.extensions.equinox.KernelPluginLoader;
import com.alipay.cloudengine.extensions.osgi.OsgiFrameworkUtils;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.loader.BaseClassLoader;
import org.eclipse.osgi.framework.adaptor.BundleProtectionDomain;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.osgi.framework.BundleException;

final class KernelClassLoaderCreator implements ClassLoaderCreator {

    @Override
    public BaseClassLoader createClassLoader(ClassLoader parent, ClassLoaderDelegate delegate,
                                             BundleProtectionDomain domain, BaseData data,
                                             String[] bundleclasspath) {
        try {

            // Is it a Synthetic-Module?
            String value = (String) data.getManifest().get(KernelLegacyClassLoader.BUNDLE_SYNTHETIC_DEFINED_CLASSPATH);
            if (OsgiFrameworkUtils.hasText(value)) {
                // Example: a synthetic header equal to SYNTHETIC_SPRING yields
                // KernelLegacySpringClassLoader, while any other text value yields
                // KernelLegacyClassLoader.
                if (KernelLegacyClassLoader.SYNTHETIC_SPRING.equals(value)) {
                    return new KernelLegacySpringClassLoader(parent, delegate, domain, data,
                        bundleclasspath);
                }
                return new KernelLegacyClassLoader(parent, delegate, domain, data, bundleclasspath);
            }

            // Is it a Ace-Module?
            value = (String) data.getManifest().get(KernelAceClassLoader.BUNDLE_ACE_DEFINED_CLASSPATH);
            if (OsgiFrameworkUtils.hasText(value)) {
                // The loader and class loader reference each other. The class loader takes the
                // loader as its delegate argument, so the loader is built first with the framework
                // delegate and receives the class loader only afterwards.
                KernelAceLoader bundleLoader = new KernelAceLoader(delegate);
                KernelAceClassLoader kernelAceClassLoader = new KernelAceClassLoader(parent,
                    bundleLoader, domain, data, bundleclasspath);
                bundleLoader.setKernelAceClassLoader(kernelAceClassLoader);
                return kernelAceClassLoader;
            }

            // Is it a Plugin-Module?
            value = (String) data.getManifest().get(KernelPluginClassLoader.BUNDLE_PLUGIN_DEFINED_CLASSPATH);
            if (OsgiFrameworkUtils.hasText(value)) {
                // Same two-step wiring as the Ace case, using the plugin loader pair.
                KernelPluginLoader bundleLoader = new KernelPluginLoader(delegate);
                KernelPluginClassLoader kernelPluginClassLoader = new KernelPluginClassLoader(parent,
                    bundleLoader, domain, data, bundleclasspath);
                bundleLoader.setKernelPluginClassLoader(kernelPluginClassLoader);
                return kernelPluginClassLoader;
            }
        } catch (BundleException e) {
            // ignore
        }

        // Reached when no header matched, or when reading the manifest threw BundleException; that
        // exception is swallowed so the bundle still gets a loader.
        return new KernelBundleClassLoader(parent, delegate, domain, data, bundleclasspath);
    }

}
