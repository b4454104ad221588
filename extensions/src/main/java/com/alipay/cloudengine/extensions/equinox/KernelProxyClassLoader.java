/*
 * Forwards every method it declares to the AbstractKernelClassLoader given at construction and
 * holds no other state. Class lookup, bundle resources, package definition, classpath entries,
 * fragments and closing are all answered by the target. Methods inherited from ClassLoader and not
 * overridden here, such as loadClass and getResource, are not forwarded. They run through this
 * loader's own parent chain, which the implicit super() sets to the system class loader. The
 * static block only attempts and logs parallel registration; isParallelCapable answers from the
 * target.
 */
package com.alipay.cloudengine.extensions.equinox;

import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry;
import org.eclipse.osgi.baseadaptor.bundlefile.BundleFile;
import org.eclipse.osgi.baseadaptor.loader.ClasspathEntry;
import org.eclipse.osgi.baseadaptor.loader.ClasspathManager;
import org.eclipse.osgi.baseadaptor.loader.ParallelClassLoader;
import org.eclipse.osgi.framework.adaptor.BundleData;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.osgi.framework.Bundle;

/**
 * 代理的classloader，所有调用都转发给被代理的classloader
 */
public class KernelProxyClassLoader extends ClassLoader implements ParallelClassLoader {
    /**
     * Set once by the constructor and never checked; a null target makes the first forwarded call
     * throw NullPointerException.
     */
    private AbstractKernelClassLoader proxy;

    static {
        boolean parallelCapable;
        try {
            // Same reflective registration as the other kernel loaders, but the outcome only
            // changes the printed message and is not stored.
            Method parallelCapableMethod = ClassLoader.class.getDeclaredMethod("registerAsParallelCapable",
                (Class[]) null);
            parallelCapableMethod.setAccessible(true);
            parallelCapable = (Boolean) parallelCapableMethod.invoke(null, (Object[]) null);
        } catch (Throwable e) {
            parallelCapable = false;
        }
        if (parallelCapable) {
            System.out.println("KernelProxyClassLoader register as parallel success.");
        } else {
            System.out.println("KernelProxyClassLoader do not register as parallel.");
        }
    }

    public KernelProxyClassLoader(AbstractKernelClassLoader proxyClassLoader) {
        this.proxy = proxyClassLoader;
    }

    public ProtectionDomain getDomain() {
        return proxy.getDomain();
    }

    public ClasspathEntry createClassPathEntry(BundleFile bundlefile, ProtectionDomain cpDomain) {
        return proxy.createClassPathEntry(bundlefile, cpDomain);
    }

    /**
     * This overload takes Equinox classpath entries and is not ClassLoader's protected
     * defineClass; nothing is defined in this loader itself.
     */
    public Class<?> defineClass(String name, byte[] classbytes, ClasspathEntry classpathEntry,
                                BundleEntry entry) {
        return proxy.defineClass(name, classbytes, classpathEntry, entry);
    }

    /**
     * Asks the target for loaded classes instead of this loader's own findLoadedClass.
     */
    public Class<?> publicFindLoaded(String classname) {
        return proxy.publicFindLoaded(classname);
    }

    public Object publicGetPackage(String pkgname) {
        return proxy.publicGetPackage(pkgname);
    }

    public Object publicDefinePackage(String name, String specTitle, String specVersion,
                                      String specVendor, String implTitle, String implVersion,
                                      String implVendor, URL sealBase) {
        return proxy.publicDefinePackage(name, specTitle, specVersion, specVendor, implTitle,
            implVersion, implVendor, sealBase);
    }

    public ClasspathManager getClasspathManager() {
        return proxy.getClasspathManager();
    }

    public void initialize() {
        proxy.initialize();
    }

    public URL findLocalResource(String resource) {
        return proxy.findLocalResource(resource);
    }

    public Enumeration<URL> findLocalResources(String resource) {
        return proxy.findLocalResources(resource);
    }

    public Class<?> findLocalClass(String classname) throws ClassNotFoundException {
        return proxy.findLocalClass(classname);
    }

    /**
     * Closing the proxy closes the shared target as well.
     */
    public void close() {
        proxy.close();
    }

    public void attachFragment(BundleData bundledata, ProtectionDomain domain, String[] classpath) {
        proxy.attachFragment(bundledata, domain, classpath);
    }

    public ClassLoaderDelegate getDelegate() {
        return proxy.getDelegate();
    }

    public List<URL> findEntries(String path, String filePattern, int options) {
        return proxy.findEntries(path, filePattern, options);
    }

    public Collection<String> listResources(String path, String filePattern, int options) {
        return proxy.listResources(path, filePattern, options);
    }

    public Collection<String> listLocalResources(String path, String filePattern, int options) {
        return proxy.listLocalResources(path, filePattern, options);
    }

    public Bundle getBundle() {
        return proxy.getBundle();
    }

    /**
     * Reports the target's capability, whether or not this class's own registration succeeded.
     */
    public boolean isParallelCapable() {
        return proxy.isParallelCapable();
    }
}
