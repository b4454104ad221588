package com.alipay.cloudengine.extensions.equinox;

import java.security.ProtectionDomain;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;

/**
 * Class loader of a bundle without a module header: it loads as Equinox's own loader does.
 */
public class KernelBundleClassLoader extends AbstractKernelClassLoader {

    public KernelBundleClassLoader(ClassLoader parent, ClassLoaderDelegate delegate,
                                   ProtectionDomain domain, BaseData bundledata, String[] classpath) {
        // Adds nothing to the base loader: every argument passes straight through, so lookup and
        // definition behave exactly as the base loader's do.
        super(parent, delegate, domain, bundledata, classpath);
    }
}
