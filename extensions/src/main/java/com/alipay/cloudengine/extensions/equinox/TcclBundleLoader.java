/*
 * Wraps class and resource lookups from a package source in a swap of the thread context class
 * loader. The swap happens when any supplier of the source belongs to the bundle with symbolic
 * name synthetic/synthetic-spring. The context loader is then set to the subclass's
 * getCurrentClassLoader for the lookup and restored afterwards. Suppliers are inspected through
 * SingleSourcePackage's supplier field, fetched once by reflection; if it cannot be found, no
 * source ever triggers the swap.
 */
package com.alipay.cloudengine.extensions.equinox;

import java.lang.reflect.Field;
import java.net.URL;

import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.eclipse.osgi.internal.loader.BundleLoaderProxy;
import org.eclipse.osgi.internal.loader.PackageSource;
import org.eclipse.osgi.internal.loader.SingleSourcePackage;
import org.osgi.framework.BundleException;

/**
 * 从synthetic-spring bundle加载类或资源时，将线程上下文classloader临时切换为当前classloader
 */
public abstract class TcclBundleLoader extends BasicBundleLoader {

    private static Field supplierField;
    static {
        try {
            // getField finds only public fields, so a non-public supplier field also ends up null
            // here.
            supplierField = SingleSourcePackage.class.getField("supplier");
        } catch (NoSuchFieldException e) {
            supplierField = null;
            System.err.println("get SingleSourcePackage's field error.");
        }
    }

    public TcclBundleLoader(ClassLoaderDelegate delegate) throws BundleException {
        super(delegate);
    }

    protected Class<?> getClassFromSource(PackageSource source, String name) {
        Class<?> result = null;
        ClassLoader oldThreadClassLoader = null;
        // Decided before the try, so the finally block restores the context loader only when this
        // call changed it.
        boolean hasSpringLoader = hasSpringLoader(source);
        try {
            if (hasSpringLoader) {
                oldThreadClassLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(getCurrentClassLoader());
            }
            // A ClassNotFoundException yields null; other exceptions propagate after the context
            // loader is restored.
            result = source.loadClass(name);
        } catch (ClassNotFoundException e) {
        } finally {
            if (hasSpringLoader) {
                Thread.currentThread().setContextClassLoader(oldThreadClassLoader);
            }
        }
        return result;
    }

    protected URL getResourceFromSource(PackageSource source, String name) {
        URL result = null;
        ClassLoader oldThreadClassLoader = null;
        boolean hasSpringLoader = hasSpringLoader(source);
        try {
            if (hasSpringLoader) {
                oldThreadClassLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(getCurrentClassLoader());
            }
            // Unlike class loading, nothing is caught here; only the restore of the context loader
            // is guaranteed.
            result = source.getResource(name);
        } finally {
            if (hasSpringLoader) {
                Thread.currentThread().setContextClassLoader(oldThreadClassLoader);
            }
        }
        return result;
    }

    protected abstract ClassLoader getCurrentClassLoader();

    public boolean hasSpringLoader(PackageSource source) {
        if (null == supplierField) {
            return false;
        }
        try {
            // A null or empty supplier array never switches the context loader, while one matching
            // supplier is enough to switch it.
            SingleSourcePackage[] suppliers = source.getSuppliers();
            if (suppliers == null || suppliers.length == 0) {
                return false;
            }

            for (SingleSourcePackage supplier : suppliers) {
                if (supplier == null) {
                    continue;
                }
                BundleLoaderProxy bundleLoaderProxy = (BundleLoaderProxy) supplierField.get(supplier);
                if (bundleLoaderProxy != null
                    && "synthetic/synthetic-spring".equals(bundleLoaderProxy.getSymbolicName())) {
                    return true;
                }
            }
        } catch (Exception e) {// 防止各种反射错误
        }
        // Also reached when reflection or the cast fails, so such errors leave the lookup running
        // without the context loader switch.
        return false;
    }
}
