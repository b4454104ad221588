/*
 * Extends a bundle's class loading with a second class path. The constructor reads the
 * Modules-Classpath header and fills ucp with the files it lists from the bundle. findLocalClass
 * and the resource lookups ask the bundle's own entries first and fall back to ucp. Classes from
 * either source are defined only after passing through the transformers in list order. Until
 * initialize runs, loadClass answers only from the package sources of the bundle's BundleLoader.
 */
package com.alipay.cloudengine.extensions.equinox;

import com.alipay.cloudengine.extensions.osgi.OsgiFrameworkUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry;
import org.eclipse.osgi.baseadaptor.loader.ClasspathEntry;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.eclipse.osgi.framework.internal.core.BundleHost;
import org.eclipse.osgi.internal.loader.BundleLoader;
import org.eclipse.osgi.internal.loader.PackageSource;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

import sun.misc.URLClassPath;

/**
 * Bundle class loader with a class path of its own, built from the manifest's Modules-Classpath:
 * the classes and resources the bundle itself lacks are found there. Every class it defines passes
 * through its ClassFileTransformers first.
 */
public class KernelClasspathClassLoader extends AbstractKernelClassLoader {

    public static final String BUNDLE_DEFINED_CLASSPATH = "Modules-Classpath";

    /**
     * Starts empty and is filled only by buildClasspath; it also serves as the lock for defining
     * the classes found in it.
     */
    protected URLClassPath ucp = new URLClassPath(new URL[0]);

    /** The system bundle's context, usable while the bundle is only resolved. */
    protected BundleContext bundleContext;

    /**
     * Transformers are applied in list order, each one seeing the previous one's output;
     * copy-on-write lets them be added while classes are being defined.
     */
    protected List<ClassFileTransformer> transformers = new CopyOnWriteArrayList<ClassFileTransformer>();

    /**
     * Volatile, so the flag that initialize sets is seen by loadClass on any thread.
     */
    private volatile boolean initialized;

    public KernelClasspathClassLoader(ClassLoader parent, ClassLoaderDelegate delegate,
                                      ProtectionDomain domain, BaseData bundledata,
                                      String[] classpath) {
        super(parent, delegate, domain, bundledata, classpath);
        bundleContext = bundledata.getAdaptor().getContext();
        buildClasspath(bundledata, BUNDLE_DEFINED_CLASSPATH);
    }

    /**
     * Adds the comma separated entries of the manifest header, paths inside the bundle, to ucp;
     * false when the header is missing or empty.
     */
    protected boolean buildClasspath(BaseData bundledata, String manifestTag) {
        String value;
        try {
            value = (String) bundledata.getManifest().get(manifestTag);
        } catch (BundleException e) {
            return false;
        }
        if (!OsgiFrameworkUtils.hasText(value)) {
            return false;
        }
        // For example, "lib/a.jar, lib/b.jar" yields lib/a.jar and lib/b.jar after trimming. An
        // entry with no file in the bundle is reported and skipped while the rest are still added,
        // and true is returned even if none was added.
        for (String cp : value.split(",")) {
            File file = bundledata.getBundleFile().getFile(cp.trim(), false);
            if (file == null || !file.exists()) {
                System.err.println(manifestTag + " entry " + cp.trim() + " is not in bundle "
                                   + bundledata.getLocation());
                continue;
            }
            try {
                ucp.addURL(file.toURI().toURL());
            } catch (IOException e) {
                System.err.println("MalformedURLException, the classpath " + cp + " is not a correct URL format!");
            }
        }
        return true;
    }

    /**
     * Until Equinox holds this loader (initialize), its BundleLoader would make the loader again for
     * a lookup: one made while the loader is built (a Loader-Class) is answered from the packages
     * the bundle imports alone.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (initialized) {
            return super.loadClass(name, resolve);
        }
        // Only the source for the class's package is consulted: not the parent, not local entries,
        // not ucp. A package the bundle has no source for ends in ClassNotFoundException.
        PackageSource source = ((BundleHost) getBundle()).getLoaderProxy().getBundleLoader()
            .getPackageSource(BundleLoader.getPackageName(name));
        Class<?> loaded = source == null ? null : source.loadClass(name);
        if (loaded == null) {
            throw new ClassNotFoundException(name);
        }
        return loaded;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The flag is set after super.initialize, so lookups made during that call still take the
        // restricted path.
        initialized = true;
    }

    @Override
    public Class<?> defineClass(String name, byte[] classbytes, ClasspathEntry classpathEntry,
                                BundleEntry entry) {
        return super.defineClass(name, transform(name, classbytes), classpathEntry, entry);
    }

    @Override
    public Class<?> findLocalClass(String classname) throws ClassNotFoundException {
        try {
            return super.findLocalClass(classname);
        } catch (ClassNotFoundException e) {
            // Reached only when the bundle's own class path lacks the class; com.x.Foo is looked
            // up as com/x/Foo.class.
            URL url = ucp.findResource(classname.replace('.', '/') + ".class", false);
            if (url == null) {
                throw e;
            }
            // When two threads reach this point for the same class, it is defined only once: the
            // second thread finds it through findLoadedClass, since a second defineClass would
            // fail with LinkageError.
            synchronized (ucp) {
                Class<?> loaded = findLoadedClass(classname);
                if (loaded != null) {
                    return loaded;
                }
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = transform(classname, in.readAllBytes());
                } catch (IOException ioe) {
                    throw new ClassNotFoundException(classname, ioe);
                }
                // Classes from ucp are defined with the loader's own protection domain, the same
                // as classes from the bundle.
                return defineClass(classname, bytes, 0, bytes.length, domain);
            }
        }
    }

    @Override
    public URL findLocalResource(String resource) {
        URL url = super.findLocalResource(resource);
        // Bundle entries win; ucp is asked only when the bundle has none.
        return url != null ? url : ucp.findResource(resource, false);
    }

    @Override
    public Enumeration<URL> findLocalResources(String resource) {
        Vector<URL> urls = new Vector<URL>();
        // Either enumeration may be null; matches from the bundle are listed before those from
        // ucp.
        for (Enumeration<URL> e : new Enumeration[] { super.findLocalResources(resource),
                ucp.findResources(resource, false) }) {
            while (e != null && e.hasMoreElements()) {
                urls.add(e.nextElement());
            }
        }
        // With no match at all, null is returned rather than an empty enumeration.
        return urls.isEmpty() ? null : urls.elements();
    }

    private byte[] transform(String name, byte[] classbytes) {
        for (ClassFileTransformer transformer : transformers) {
            try {
                // The name goes in internal form, a/b/C, and a null result keeps the current
                // bytes.
                byte[] transformed = transformer.transform(this, name.replace('.', '/'), null,
                    domain, classbytes);
                if (transformed != null) {
                    classbytes = transformed;
                }
            } catch (IllegalClassFormatException e) {
                // A transformer that rejects the class format stops the chain and fails the define
                // with an unchecked exception.
                throw new KernelClassLoaderException("transform class " + name + " failed", e);
            }
        }
        return classbytes;
    }
}
