/*
 * Shared abstract parent of the kernel's bundle class loaders; it adds no behavior of its own to
 * DefaultClassLoader.
 */
package com.alipay.cloudengine.extensions.equinox;

import java.security.ProtectionDomain;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader;

/**
 * Base of the kernel's bundle class loaders: an Equinox DefaultClassLoader.
 */
public abstract class AbstractKernelClassLoader extends DefaultClassLoader {

    public AbstractKernelClassLoader(ClassLoader parent, ClassLoaderDelegate delegate,
                                     ProtectionDomain domain, BaseData bundledata,
                                     String[] classpath) {
        // All five arguments reach DefaultClassLoader unchanged; subclasses add their lookups or
        // hooks on top.
        super(parent, delegate, domain, bundledata, classpath);
    }
}
