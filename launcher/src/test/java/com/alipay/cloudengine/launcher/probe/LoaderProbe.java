/*
 * Runs as the activator of test bundles and prints the simple class names of its defining loader
 * and of its bundle class loader. It then runs the check its Probe header selects: ace, plugin,
 * consumer or single; any other value, or no header, prints only those two lines. The ace and
 * plugin checks exercise weaving, class path additions and transformers. Consumer checks imported
 * legacy classes and every bundle's loader. The same object also serves as a
 * ClassLoaderDelegateHook for one name.
 */
package com.alipay.cloudengine.launcher.probe;

import com.alipay.cloudengine.extensions.equinox.KernelAceClassLoader;
import com.alipay.cloudengine.extensions.equinox.KernelPluginClassLoader;
import com.alipay.cloudengine.extensions.hook.PluggableDelegatingClassLoaderDelegateHook;
import com.alipay.cloudengine.kernel.osgi.EquinoxUtils;
import com.alipay.cloudengine.launcher.weave.MarkTransformer;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import org.eclipse.osgi.framework.adaptor.BundleClassLoader;
import org.eclipse.osgi.framework.adaptor.BundleData;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegateHook;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Test bundle activator: prints "PROBE <bundle> <what> <value>" lines about the class loader the
 * kernel gave its bundle; the bundle's Probe header says which checks run.
 */
public class LoaderProbe implements BundleActivator, ClassLoaderDelegateHook {

    private static final String LIB = "com.alipay.cloudengine.launcher.lib.";
    /**
     * Holds the bundle symbolic name, set first in start because print puts it in every line.
     */
    private String              name;

    public void start(BundleContext context) throws Exception {
        name = context.getBundle().getSymbolicName();
        String job = (String) context.getBundle().getHeaders().get("Probe");
        ClassLoader loader = getClass().getClassLoader();
        print("loader", loader.getClass().getSimpleName());
        print("bundle-loader", EquinoxUtils.getBundleClassLoader(context.getBundle()).getClass().getSimpleName());
        String home = context.getProperty("com.alipay.cloudengine.kernel.home");
        if ("ace".equals(job)) {
            KernelAceClassLoader ace = (KernelAceClassLoader) loader;
            print("app", ace.getBusinessName() + " " + ace.getApplicationWorkingArea());
            weaving(loader);
            // ListenerLib comes from the listener.jar a BusinessClassLoaderListener adds when the
            // loader is created.
            print("listener-lib", mark(loader, "ListenerLib"));
            // custom.jar is added before CustomLib is loaded, so the custom-lib line shows the
            // added jar is searched.
            ace.addCustomClasspath(home + "/custom.jar");
            print("custom-lib", mark(loader, "CustomLib"));
            // The count is printed before and after adding MarkTransformer, so the two
            // transformers lines show whether it grew by one.
            print("transformers", ace.getClassFileTransformerCount());
            ace.addClassFileTransformer(new MarkTransformer());
            print("transformers", ace.getClassFileTransformerCount());
            ClassLoader throwAway = ace.createThrowAway();
            // Prints true when the throw-away loader returns the already loaded Woven and resolves
            // LibClass to ace's own copy.
            print("throw-away", throwAway.loadClass(Woven.class.getName()) == Woven.class
                                && throwAway.loadClass(LIB + "LibClass").getClassLoader() == ace);
            // a class of Instrument-Package that ace has not loaded yet: a copy of the throw-away's own
            print("throw-away-copy", throwAway.loadClass("com.alipay.cloudengine.launcher.probe.FakeDriver")
                .getClassLoader() == throwAway);
            // Loading FakeDriver with initialization through the ace loader lets that loader
            // record it. The private loadedDriverClasses set is then read by reflection.
            Class.forName(FakeDriver.class.getName(), true, loader);
            Field drivers = KernelAceClassLoader.class.getDeclaredField("loadedDriverClasses");
            drivers.setAccessible(true);
            print("drivers", ((Set<?>) drivers.get(ace)).contains(FakeDriver.class));
            // A RuntimeException from close is printed rather than thrown, so the spring checks
            // after it still run.
            try {
                ace.close();
                print("close", "returned");
            } catch (RuntimeException e) {
                print("close", e);
            }
            springFallback(context, loader);
        } else if ("plugin".equals(job)) {
            KernelPluginClassLoader plugin = (KernelPluginClassLoader) loader;
            print("plugin", plugin.getPluginID() + " " + plugin.getPluginWorkingArea());
            weaving(loader);
            plugin.addPluginClasspath(home + "/custom.jar");
            print("custom-lib", mark(loader, "CustomLib"));
        } else if ("consumer".equals(job)) {
            // LegacyLib arrives through the consumer's import, so its defining loader is the demo
            // bundle's.
            Class<?> legacy = loader.loadClass("com.alipay.cloudengine.launcher.legacy.LegacyLib");
            print("legacy", legacy.getClassLoader().getClass().getSimpleName());
            print("legacy-resource", loader.getResource("com/alipay/cloudengine/launcher/legacy/legacy.txt") != null);
            // Each bundle is handled on its own: a null loader prints null and a RuntimeException
            // is printed, so one bundle cannot stop the listing.
            for (Bundle bundle : context.getBundles()) {
                try {
                    ClassLoader bundleLoader = EquinoxUtils.getBundleClassLoader(bundle);
                    print("loader-of " + bundle.getSymbolicName(), bundleLoader == null ? null
                        : bundleLoader.getClass().getSimpleName());
                } catch (RuntimeException e) {
                    print("loader-of " + bundle.getSymbolicName(), e);
                }
            }
            // virtual.Missing is answered by postFindClass below, which returns Woven for it, so
            // the hook line prints Woven's class name.
            PluggableDelegatingClassLoaderDelegateHook.getInstance().addDelegate(this);
            print("hook", loader.loadClass("virtual.Missing").getName());
        } else if ("single".equals(job)) {
            print("defined-by-system-loader", loader == ClassLoader.getSystemClassLoader());
        }
    }

    /**
     * Shared by the ace and plugin checks. Woven's mark shows whether the bundle's own classes
     * were transformed, LibClass's mark whether class path jar classes were, and lib.txt whether
     * that path serves resources.
     */
    private void weaving(ClassLoader loader) throws Exception {
        print("woven", Woven.mark());
        print("lib", mark(loader, "LibClass"));
        print("lib-resource", loader.getResource("lib.txt") != null);
    }

    /**
     * For the bundle named spring, first loads Woven and lib.txt with this bundle's loader as the
     * thread context loader, then loads Woven again without it. Only a ClassNotFoundException on
     * that second load prints a line.
     */
    private void springFallback(BundleContext context, ClassLoader loader) throws Exception {
        for (Bundle bundle : context.getBundles()) {
            if ("spring".equals(bundle.getSymbolicName())) {
                ClassLoader spring = EquinoxUtils.getBundleClassLoader(bundle);
                print("spring-loader", spring.getClass().getSimpleName());
                ClassLoader old = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(loader);
                try {
                    print("spring-fallback", spring.loadClass(Woven.class.getName()) == Woven.class
                                             && spring.getResource("lib.txt") != null);
                } finally {
                    Thread.currentThread().setContextClassLoader(old);
                }
                try {
                    spring.loadClass(Woven.class.getName());
                } catch (ClassNotFoundException e) {
                    print("spring-without-fallback", e.getMessage());
                }
            }
        }
    }

    /**
     * Loads LIB plus the simple name through the given loader and calls its static mark()
     * reflectively, so a transformed copy answers "woven!!" and an untouched one "unwoven".
     */
    private static Object mark(ClassLoader loader, String simpleName) throws Exception {
        return loader.loadClass(LIB + simpleName).getMethod("mark").invoke(null);
    }

    /**
     * Every line reads "PROBE <symbolic name> <what> <value>", for example "PROBE consumer legacy
     * KernelLegacyClassLoader".
     */
    private void print(String what, Object value) {
        System.out.println("PROBE " + name + " " + what + " " + value);
    }

    public void stop(BundleContext context) {
    }

    /**
     * Answers only virtual.Missing, with Woven; null for any other name leaves the lookup's
     * outcome to the loader.
     */
    public Class<?> postFindClass(String name, BundleClassLoader classLoader, BundleData data) {
        return "virtual.Missing".equals(name) ? Woven.class : null;
    }

    /**
     * This and the other find hooks return null, so they change no lookup.
     */
    public Class<?> preFindClass(String name, BundleClassLoader classLoader, BundleData data) {
        return null;
    }

    public URL preFindResource(String name, BundleClassLoader classLoader, BundleData data) {
        return null;
    }

    public URL postFindResource(String name, BundleClassLoader classLoader, BundleData data) {
        return null;
    }

    public Enumeration<URL> preFindResources(String name, BundleClassLoader classLoader, BundleData data) {
        return null;
    }

    public Enumeration<URL> postFindResources(String name, BundleClassLoader classLoader, BundleData data) {
        return null;
    }

    public String preFindLibrary(String name, BundleClassLoader classLoader, BundleData data) {
        return null;
    }

    public String postFindLibrary(String name, BundleClassLoader classLoader, BundleData data) {
        return null;
    }
}
