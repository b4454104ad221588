/*
 * Stand-in for sun.misc.URLClassPath, which the JDK dropped after Java 8. It keeps the Java 8
 * signatures that the kernel's class loaders call and hands the lookups to java.net.URLClassLoader.
 * It reaches the code through --patch-module jdk.unsupported=<this jar>.
 */
package sun.misc;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;

public class URLClassPath {

    private final Finder finder;

    public URLClassPath(URL[] urls) {
        finder = new Finder(urls);
    }

    public void addURL(URL url) {
        finder.addURL(url);
    }

    /**
     * Ignores check; in Java 8 it requests a permission check on found URLs.
     */
    public URL findResource(String name, boolean check) {
        return finder.findResource(name);
    }

    public Enumeration<URL> findResources(String name, boolean check) {
        try {
            return finder.findResources(name);
        } catch (IOException e) {
            return Collections.emptyEnumeration();
        }
    }

    /** Searches only the given URLs: no parent, so nothing comes from the JDK. */
    private static final class Finder extends URLClassLoader {
        Finder(URL[] urls) {
            super(urls, null);
        }

        @Override
        protected void addURL(URL url) {
            super.addURL(url);
        }
    }
}
