/*
 * Lets one shared hook stand as Equinox's class loading hook while the code that builds bundle
 * class loaders is supplied later through setClassLoaderCreator. Only createClassLoader does work,
 * by forwarding to the current creator; the other hook methods return the value that means no
 * change.
 */
package com.alipay.cloudengine.extensions.hook;

import java.security.ProtectionDomain;
import java.util.ArrayList;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry;
import org.eclipse.osgi.baseadaptor.hooks.ClassLoadingHook;
import org.eclipse.osgi.baseadaptor.loader.BaseClassLoader;
import org.eclipse.osgi.baseadaptor.loader.ClasspathEntry;
import org.eclipse.osgi.baseadaptor.loader.ClasspathManager;
import org.eclipse.osgi.framework.adaptor.BundleProtectionDomain;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;

/**
 * The class loading hook the configurators register: each bundle's class loader is made by the
 * ClassLoaderCreator plugged in last; the other hook methods add nothing.
 */
public class PluggableClassLoadingHook implements ClassLoadingHook {

    /**
     * One instance serves the whole framework, so the hook configurators and whoever sets the
     * creator reach the same object through getInstance.
     */
    private static final PluggableClassLoadingHook INSTANCE = new PluggableClassLoadingHook();

    /**
     * Volatile so a creator set on one thread is seen by the framework thread that builds loaders;
     * each call to the setter replaces the previous creator.
     */
    private volatile ClassLoaderCreator classLoaderCreator;

    public static PluggableClassLoadingHook getInstance() {
        return INSTANCE;
    }

    public void setClassLoaderCreator(ClassLoaderCreator classLoaderCreator) {
        this.classLoaderCreator = classLoaderCreator;
    }

    @Override
    public BaseClassLoader createClassLoader(ClassLoader parent, ClassLoaderDelegate delegate,
                                             BundleProtectionDomain domain, BaseData data,
                                             String[] bundleclasspath) {
        // Reads the field once so the null check and the call use the same creator even if it is
        // replaced meanwhile; with no creator set, null is returned and this hook makes no loader.
        ClassLoaderCreator creator = classLoaderCreator;
        return creator == null ? null : creator.createClassLoader(parent, delegate, domain, data,
            bundleclasspath);
    }

    @Override
    public byte[] processClass(String name, byte[] classbytes, ClasspathEntry classpathEntry,
                               BundleEntry entry, ClasspathManager manager) {
        return null;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public boolean addClassPathEntry(ArrayList cpEntries, String cp,
                                     ClasspathManager hostmanager, BaseData sourcedata,
                                     ProtectionDomain sourcedomain) {
        return false;
    }

    @Override
    public String findLibrary(BaseData data, String libName) {
        return null;
    }

    @Override
    public ClassLoader getBundleClassLoaderParent() {
        return null;
    }

    @Override
    public void initializedClassLoader(BaseClassLoader baseClassLoader, BaseData data) {
    }
}
