/*
 * Fans each of Equinox's class loader delegate callbacks out to a list of plugged hooks. Every
 * callback wraps its arguments in a lambda and hands it to firstAnswer, which asks the hooks in
 * insertion order and stops at the first non-null result; null means no hook had an answer. Hooks
 * can be added at any time, even while lookups are running.
 */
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

    /**
     * Copy-on-write, so a lookup iterates a snapshot: a hook added during a lookup causes no
     * ConcurrentModificationException and is first asked on the next call.
     */
    private final List<ClassLoaderDelegateHook> delegates = new CopyOnWriteArrayList<ClassLoaderDelegateHook>();

    public static PluggableDelegatingClassLoaderDelegateHook getInstance() {
        return INSTANCE;
    }

    public void addDelegate(ClassLoaderDelegateHook delegate) {
        delegates.add(delegate);
    }

    /**
     * Generic in the checked exception so each lambda may throw what its callback declares,
     * ClassNotFoundException for classes and FileNotFoundException for resources and libraries,
     * without wrapping it.
     */
    private interface Question<T, E extends Exception> {
        T ask(ClassLoaderDelegateHook hook) throws E;
    }

    /**
     * With hooks A, B and C where A returns null and B returns a class, B's class is returned and
     * C is never asked; an exception thrown by a hook ends the search at once and reaches the
     * caller. An empty list gives null.
     */
    private <T, E extends Exception> T firstAnswer(Question<T, E> question) throws E {
        for (ClassLoaderDelegateHook hook : delegates) {
            T answer = question.ask(hook);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    @Override
    public Class<?> preFindClass(String name, BundleClassLoader classLoader, BundleData data)
                                                                                          throws ClassNotFoundException {
        return firstAnswer(hook -> hook.preFindClass(name, classLoader, data));
    }

    @Override
    public Class<?> postFindClass(String name, BundleClassLoader classLoader, BundleData data)
                                                                                           throws ClassNotFoundException {
        return firstAnswer(hook -> hook.postFindClass(name, classLoader, data));
    }

    @Override
    public URL preFindResource(String name, BundleClassLoader classLoader, BundleData data)
                                                                                        throws FileNotFoundException {
        return firstAnswer(hook -> hook.preFindResource(name, classLoader, data));
    }

    @Override
    public URL postFindResource(String name, BundleClassLoader classLoader, BundleData data)
                                                                                         throws FileNotFoundException {
        return firstAnswer(hook -> hook.postFindResource(name, classLoader, data));
    }

    @Override
    public Enumeration<URL> preFindResources(String name, BundleClassLoader classLoader,
                                             BundleData data) throws FileNotFoundException {
        return firstAnswer(hook -> hook.preFindResources(name, classLoader, data));
    }

    @Override
    public Enumeration<URL> postFindResources(String name, BundleClassLoader classLoader,
                                              BundleData data) throws FileNotFoundException {
        return firstAnswer(hook -> hook.postFindResources(name, classLoader, data));
    }

    @Override
    public String preFindLibrary(String name, BundleClassLoader classLoader, BundleData data)
                                                                                          throws FileNotFoundException {
        return firstAnswer(hook -> hook.preFindLibrary(name, classLoader, data));
    }

    @Override
    public String postFindLibrary(String name, BundleClassLoader classLoader, BundleData data) {
        // This callback declares no checked exception, so E is inferred as RuntimeException here.
        return firstAnswer(hook -> hook.postFindLibrary(name, classLoader, data));
    }
}
