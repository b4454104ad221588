/*
 * Gives a bundle a class loader that does no delegation of its own. Both the public
 * loadClass/getResource lookups and the local ones Equinox calls go to the thread context class
 * loader captured when the constructor runs. The ClasspathManager and all other members not
 * overridden still come from DefaultClassLoader. The static block records whether reflective
 * parallel registration succeeded, for isParallelCapable.
 */
package com.alipay.cloudengine.extensions.equinox;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.loader.ClasspathManager;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader;

/**
 * 单一classloader，没有多classloader层次之间的委托工作。所有的类和资源都由构造时的线程上下文classloader加载
 */
public class KernelSingleClassLoader extends DefaultClassLoader {

    private static final boolean PARALLEL_CAPABLE;
    static {
        boolean parallelCapable;
        try {
            Method parallelCapableMethod = ClassLoader.class.getDeclaredMethod("registerAsParallelCapable",
                (Class[]) null);
            parallelCapableMethod.setAccessible(true);
            parallelCapable = (Boolean) parallelCapableMethod.invoke(null, (Object[]) null);
        } catch (Throwable e) {
            parallelCapable = false;
        }
        if (parallelCapable) {
            System.out.println("KernelSingleClassLoader register as parallel success.");
        } else {
            System.out.println("KernelSingleClassLoader do not register as parallel.");
        }
        PARALLEL_CAPABLE = parallelCapable;
    }
    private ClassLoader classLoader;

    public KernelSingleClassLoader(ClassLoader parent, ClassLoaderDelegate delegate,
                                   ProtectionDomain domain, BaseData bundledata, String[] classpath) {
        super(parent, delegate, domain, bundledata, classpath);
        // Captured once, so later changes to the thread's context loader have no effect; a null
        // context loader here makes every lookup throw NullPointerException.
        classLoader = Thread.currentThread().getContextClassLoader();
    }

    @Override
    public URL findLocalResource(String resource) {
        return classLoader.getResource(resource);
    }

    @Override
    public Enumeration<URL> findLocalResources(String resource) {
        try {
            return classLoader.getResources(resource);
        } catch (IOException e) {
            // An IOException is reported as a null enumeration rather than an empty one, so
            // callers must check for null.
            return null;
        }
    }

    @Override
    public Class<?> findLocalClass(String classname) throws ClassNotFoundException {
        // Uses the context loader's full loadClass delegation, so a "local" class may be one the
        // context loader got from its parents.
        return classLoader.loadClass(classname);
    }

    @Override
    public ClasspathManager getClasspathManager() {
        return super.getClasspathManager();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The resolve flag is not passed on; linking is left to the context loader.
        return classLoader.loadClass(name);
    }

    @Override
    public URL getResource(String name) {
        return classLoader.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return classLoader.getResources(name);
    }

    public boolean isParallelCapable() {
        return PARALLEL_CAPABLE;
    }
}
