package com.alipay.cloudengine.extensions.hook;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.osgi.framework.adaptor.BundleClassLoader;
import org.eclipse.osgi.framework.adaptor.BundleData;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegateHook;

/**
 * The one ClassLoaderDelegateHook Equinox knows of; it asks the hooks plugged into it in the order
 * they were added and returns the first answer that is not null.
 */
public class PluggableDelegatingClassLoaderDelegateHook implements ClassLoaderDelegateHook {

    private static final PluggableDelegatingClassLoaderDelegateHook INSTANCE = new PluggableDelegatingClassLoaderDelegateHook();

    private final List<ClassLoaderDelegateHook> delegates = new CopyOnWriteArrayList<ClassLoaderDelegateHook>();

    public static PluggableDelegatingClassLoaderDelegateHook getInstance() {
        return INSTANCE;
    }

    public void addDelegate(ClassLoaderDelegateHook delegate) {
        delegates.add(delegate);
    }

    @Override
    public Class<?> preFindClass(String name, BundleClassLoader classLoader, BundleData data)
                                                                                          throws ClassNotFoundException {
        for (ClassLoaderDelegateHook hook : delegates) {
            Class<?> result = hook.preFindClass(name, classLoader, data);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public Class<?> postFindClass(String name, BundleClassLoader classLoader, BundleData data)
                                                                                           throws ClassNotFoundException {
        for (ClassLoaderDelegateHook hook : delegates) {
            Class<?> result = hook.postFindClass(name, classLoader, data);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public URL preFindResource(String name, BundleClassLoader classLoader, BundleData data)
                                                                                        throws FileNotFoundException {
        for (ClassLoaderDelegateHook hook : delegates) {
            URL result = hook.preFindResource(name, classLoader, data);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public URL postFindResource(String name, BundleClassLoader classLoader, BundleData data)
                                                                                         throws FileNotFoundException {
        for (ClassLoaderDelegateHook hook : delegates) {
            URL result = hook.postFindResource(name, classLoader, data);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public Enumeration<URL> preFindResources(String name, BundleClassLoader classLoader,
                                             BundleData data) throws FileNotFoundException {
        for (ClassLoaderDelegateHook hook : delegates) {
            Enumeration<URL> result = hook.preFindResources(name, classLoader, data);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public Enumeration<URL> postFindResources(String name, BundleClassLoader classLoader,
                                              BundleData data) throws FileNotFoundException {
        for (ClassLoaderDelegateHook hook : delegates) {
            Enumeration<URL> result = hook.postFindResources(name, classLoader, data);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public String preFindLibrary(String name, BundleClassLoader classLoader, BundleData data)
                                                                                          throws FileNotFoundException {
        for (ClassLoaderDelegateHook hook : delegates) {
            String result = hook.preFindLibrary(name, classLoader, data);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public String postFindLibrary(String name, BundleClassLoader classLoader, BundleData data) {
        for (ClassLoaderDelegateHook hook : delegates) {
            String result = hook.postFindLibrary(name, classLoader, data);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
