/*
 * Declares one factory method that builds an Equinox BaseClassLoader from the adaptor's inputs.
 * The hook configurators here install an implementation into PluggableClassLoadingHook through
 * setClassLoaderCreator.
 */
package com.alipay.cloudengine.extensions.hook;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.loader.BaseClassLoader;
import org.eclipse.osgi.framework.adaptor.BundleProtectionDomain;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;

public interface ClassLoaderCreator {

    public BaseClassLoader createClassLoader(ClassLoader parent, ClassLoaderDelegate delegate,
                                             BundleProtectionDomain domain, BaseData data,
                                             String[] bundleclasspath);
}
