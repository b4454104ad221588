/*
 * Builds a bundle class loader that also carries plugin metadata and load-time weaving. At
 * construction it copies the bundle manifest into a map and reads the plugin id and work area from
 * it. It can then load a Loader-Class transformer through itself and register it, and it parses
 * the Instrument-Package header into prefixes. Those prefixes, together with a fixed list of JDK
 * prefixes, decide which classes a ThrowAwayClassLoader from createThrowAway defines as its own
 * copies and which it hands back to this loader. Plugin classpath additions go straight into the
 * inherited ucp.
 */
package com.alipay.cloudengine.extensions.equinox;

import com.alipay.cloudengine.extensions.osgi.OsgiFrameworkUtils;
import com.alipay.cloudengine.kernel.osgi.InstrumentableClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.osgi.framework.Bundle;

/**
 * equinox与插件机制融合的classloader
 */
public class KernelPluginClassLoader extends KernelClasspathClassLoader implements
                                                                       PluginClassLoader,
                                                                       InstrumentableClassLoader {
    // 定义插件中配置的classpath路径
    public static final String BUNDLE_PLUGIN_DEFINED_CLASSPATH = "Plugin-Module";
    public static final String BUNDLE_PLUGIN_LOADER_CLASS      = "Loader-Class";

    /** These packages cannot be instrumented. */
    private static final String[] EXCLUDED_PACKAGES            = { "java.", "javax.", "sun.",
                                                                   "oracle." };

    private static final String   HEADER_INSTRUMENT_PACKAGE    = "Instrument-Package";

    private static final String   PLUGIN_LOCATION              = "Plugin-Location";

    /**
     * Result of the reflective parallel registration in the static block, returned unchanged by
     * isParallelCapable.
     */
    private static final boolean  PARALLEL_CAPABLE;

    /** The packages that will be scanned to determine if the class should be instrumented */
    private final String[]        instrumentedPackages;

    static {
        boolean parallelCapable;
        try {
            // registerAsParallelCapable is protected, so it is reached through reflection with
            // setAccessible; any Throwable, such as a missing method or refused access, leaves the
            // flag false instead of failing class initialisation.
            Method parallelCapableMethod = ClassLoader.class.getDeclaredMethod("registerAsParallelCapable",
                (Class[]) null);
            parallelCapableMethod.setAccessible(true);
            parallelCapable = (Boolean) parallelCapableMethod.invoke(null, (Object[]) null);
        } catch (Throwable e) {
            parallelCapable = false;
        }
        if (parallelCapable) {
            System.out.println("KernelPluginClassLoader register as parallel success.");
        } else {
            System.out.println("KernelPluginClassLoader do not register as parallel.");
        }
        PARALLEL_CAPABLE = parallelCapable;
    }

    private String                pluginID;
    private String                workarea;
    /**
     * Copy of the manifest headers filled by init; it may be empty or partial when reading the
     * manifest failed, and then setupLoadtimeWeaving finds no Loader-Class.
     */
    private Map<String, Object>   properties;

    public KernelPluginClassLoader(ClassLoader parent, ClassLoaderDelegate delegate,
                                   ProtectionDomain domain, BaseData bundledata, String[] classpath) {
        super(parent, delegate, domain, bundledata, classpath);
        // Must run before setupLoadtimeWeaving, which reads the manifest copy built here.
        init(bundledata);

        setupLoadtimeWeaving();
        // Read from the bundle's own headers rather than the properties copy; shouldInstrument
        // consults it, and only ThrowAwayClassLoader calls that.
        this.instrumentedPackages = findInstrumentedPackages(bundledata.getBundle());
    }

    private void init(BaseData bundledata) {
        this.properties = new HashMap<String, Object>();
        try {
            // Any exception while reading the manifest is swallowed, leaving the plugin id or work
            // area unset and properties empty rather than failing construction.
            this.pluginID = (String) bundledata.getManifest().get(PLUGIN_ID);
            this.workarea = (String) bundledata.getManifest().get(PLUGIN_LOCATION);
            Dictionary<String, String> dictionary = bundledata.getManifest();
            // Copies every manifest header, key and value.
            Enumeration<String> keys = dictionary.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                properties.put(key, dictionary.get(key));
            }
        } catch (Exception e) {
        }

    }

    private void setupLoadtimeWeaving() {
        // Because the value comes from the manifest copy, a missing or blank Loader-Class header
        // (per hasText) means no transformer is installed.
        String loaderClass = (String) properties.get(BUNDLE_PLUGIN_LOADER_CLASS);
        if (!OsgiFrameworkUtils.hasText(loaderClass)) {
            return;
        }
        try {
            // The transformer class is loaded through this loader itself, with resolve set, and
            // needs an accessible no-argument constructor; a class that is not a
            // ClassFileTransformer fails the cast below.
            Class<?> clazz = loadClass(loaderClass, true);
            ClassFileTransformer transformer = (ClassFileTransformer) clazz.newInstance();
            addClassFileTransformer(transformer);
        } catch (Exception e) {
            // Any failure, including that ClassCastException, becomes a KernelClassLoaderException
            // thrown out of the constructor, so no loader is built without its declared
            // transformer.
            throw new KernelClassLoaderException(
                "Loader-Class in application MANIFEST.MF initialized failed!!!", e);
        }
    }

    /**
     * With the header com.foo, com.foo.Bar qualifies and java.util.List never does; with no
     * header, every class outside the JDK prefixes qualifies.
     */
    private boolean shouldInstrument(String className) {
        return includedForInstrumentation(className) && !excludedFromInstrumentation(className);
    }

    /**
     * This class should be instrumented if the given prefix matches one the instrumented
     * packages.
     */
    private boolean includedForInstrumentation(String className) {
        // An absent or empty Instrument-Package header yields an empty array, which here means
        // every class is included.
        if (instrumentedPackages.length == 0) {
            return true;
        }
        for (String instrumentedPackage : instrumentedPackages) {
            // A plain string prefix test with no package boundary, so com.foo also matches
            // com.foobar.X.
            if (className.startsWith(instrumentedPackage))
                return true;
        }
        return false;
    }

    private boolean excludedFromInstrumentation(String className) {
        for (String excludedPackage : EXCLUDED_PACKAGES) {
            if (className.startsWith(excludedPackage)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getPluginID() {
        return this.pluginID;
    }

    @Override
    public String getPluginWorkingArea() {
        return this.workarea;
    }

    @Override
    public void addPluginClasspath(String path) throws MalformedURLException {
        // File.toURI makes a relative path absolute against the working directory before the URL
        // is added.
        File file = new File(path);
        ucp.addURL(file.toURI().toURL());
    }

    @Override
    public void addPluginClasspath(URL path) {
        ucp.addURL(path);
    }

    @Override
    public void removePluginClasspath(String path) throws MalformedURLException {
    }

    @Override
    public void removePluginClasspath(URL path) {
    }

    private String[] findInstrumentedPackages(Bundle bundle) {
        String headerValue = bundle.getHeaders().get(HEADER_INSTRUMENT_PACKAGE);
        if ((headerValue == null) || (headerValue.length() == 0))
            return new String[0];

        // Splits on commas and trims each entry; for example "com.a, com.b " gives {"com.a",
        // "com.b"}.
        String[] vals = headerValue.split(",");
        String[] packageNames = new String[vals.length];
        for (int x = 0; x < packageNames.length; x++) {
            packageNames[x] = vals[x].trim();
        }

        return packageNames;
    }

    /**
     * Appends to the inherited transformers collection; setupLoadtimeWeaving calls this during
     * construction.
     */
    public void addClassFileTransformer(ClassFileTransformer transformer) {
        transformers.add(transformer);
    }

    public boolean isInstrumented() {
        return true;
    }

    public int getClassFileTransformerCount() {
        return transformers.size();
    }

    @Override
    public ThrowAwayClassLoader createThrowAway() {
        // Building the loader inside doPrivileged means that, under a security manager, the
        // class-loader creation check uses this code's permissions rather than every caller's.
        return AccessController.doPrivileged(new PrivilegedAction<ThrowAwayClassLoader>() {
            @Override
            public ThrowAwayClassLoader run() {
                return new ThrowAwayClassLoader();
            }
        });
    }

    /**
     * A helper loader for trial loads: names outside the instrumentation scope go to the enclosing
     * plugin loader; the others it defines itself, from the enclosing loader's class files, so
     * they are dropped with it.
     */
    final class ThrowAwayClassLoader extends ClassLoader {
        private final ConcurrentMap<String, Class<?>> loadedClasses = new ConcurrentHashMap<String, Class<?>>();

        /**
         * The implicit super() makes the system class loader the parent, but loadClass,
         * getResource and getResources are overridden to use the enclosing loader instead.
         */
        private ThrowAwayClassLoader() {
        }

        @Override
        public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Names outside the instrumentation scope, JDK classes included, resolve to the
            // enclosing loader's Class objects, so types shared with trial-loaded code stay
            // identical.
            if (!shouldInstrument(name)) {
                return KernelPluginClassLoader.this.loadClass(name, resolve);
            }
            // Checks classes the enclosing loader has already defined first, then this loader's
            // cache, and only then defines a copy of its own.
            Class<?> cls = KernelPluginClassLoader.this.findLoadedClass(name);
            if (cls == null) {
                cls = loadedClasses.get(name);
                if (cls == null) {
                    cls = defineCopy(name);
                }
            }
            // Only reached when defineCopy found no class file through the enclosing loader's
            // getResource.
            if (cls == null) {
                throw new ClassNotFoundException(name);
            }
            if (resolve) {
                resolveClass(cls);
            }
            // Caches whatever was found, including classes taken from the enclosing loader;
            // putIfAbsent keeps the first entry if two threads race.
            loadedClasses.putIfAbsent(name, cls);
            return cls;
        }

        /**
         * Synchronized so that this loader never defines one name twice, since findLoadedClass
         * sees a copy from an earlier call. The bytes are read unchanged from the enclosing
         * loader's class resource and defined with the inherited domain. A missing resource
         * returns null, and a read failure becomes ClassNotFoundException.
         */
        private synchronized Class<?> defineCopy(String name) throws ClassNotFoundException {
            Class<?> cls = findLoadedClass(name);
            URL url = KernelPluginClassLoader.this.getResource(name.replace('.', '/') + ".class");
            if (cls != null || url == null) {
                return cls;
            }
            try (InputStream in = url.openStream()) {
                byte[] bytes = in.readAllBytes();
                return defineClass(name, bytes, 0, bytes.length, domain);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        @Override
        public URL getResource(String name) {
            return KernelPluginClassLoader.this.getResource(name);
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            return KernelPluginClassLoader.this.getResources(name);
        }
    }

    @Override
    public boolean isParallelCapable() {
        // Answers from the static registration result rather than from the superclass.
        return PARALLEL_CAPABLE;
    }
}
