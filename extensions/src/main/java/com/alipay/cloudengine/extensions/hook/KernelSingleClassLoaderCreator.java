/*
 * Builds a KernelSingleClassLoader for every bundle regardless of its manifest, forwarding all
 * five arguments unchanged. EclipseExtensionsHookConfigurator installs this creator into
 * PluggableClassLoadingHook in place of the manifest-driven one.
 */
package com.alipay.cloudengine.extensions.hook;

import com.alipay.cloudengine.extensions.equinox.KernelSingleClassLoader;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.loader.BaseClassLoader;
import org.eclipse.osgi.framework.adaptor.BundleProtectionDomain;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;

public class KernelSingleClassLoaderCreator implements ClassLoaderCreator {

    @Override
    public BaseClassLoader createClassLoader(ClassLoader parent, ClassLoaderDelegate delegate,
                                             BundleProtectionDomain domain, BaseData data,
                                             String[] bundleclasspath) {
        return new KernelSingleClassLoader(parent, delegate, domain, data, bundleclasspath);
    }
}
