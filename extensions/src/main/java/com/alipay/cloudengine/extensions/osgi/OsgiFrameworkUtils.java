package com.alipay.cloudengine.extensions.osgi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Small helpers over the OSGi service registry.
 */
public final class OsgiFrameworkUtils {

    private OsgiFrameworkUtils() {
    }

    /**
     * Whitespace-only counts as no text, so a value of two spaces gives false.
     */
    public static boolean hasText(String str) {
        return str != null && str.trim().length() > 0;
    }

    /**
     * The services registered under the type's name, highest ranking first; null when there are
     * none.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<OsgiServiceHolder<T>> getServices(BundleContext context, Class<T> type) {
        ServiceReference<?>[] references;
        try {
            // A null filter matches every service registered under the class name; null is
            // returned when there are none.
            references = context.getServiceReferences(type.getName(), null);
        } catch (InvalidSyntaxException e) {
            throw new OsgiFrameworkException(e);
        }
        if (references == null) {
            return null;
        }
        List<OsgiServiceHolder<T>> holders = new ArrayList<OsgiServiceHolder<T>>();
        for (ServiceReference<?> reference : references) {
            T service = (T) context.getService(reference);
            // Null when the service was unregistered after its reference was fetched; such
            // references are dropped.
            if (service != null) {
                holders.add(new ServiceHolder<T>(service, reference));
            }
        }
        Collections.sort(holders);
        // An empty list is turned into null, so callers test only for null.
        return holders.isEmpty() ? null : holders;
    }

    /**
     * The highest ranked service of the type; null when there is none.
     */
    public static <T> OsgiServiceHolder<T> getService(BundleContext context, Class<T> type) {
        List<OsgiServiceHolder<T>> holders = getServices(context, type);
        // The list is non-null only when it is non-empty, so index 0 exists.
        return holders == null ? null : holders.get(0);
    }

    private static final class ServiceHolder<T> implements OsgiServiceHolder<T> {
        private final T                   service;
        private final ServiceReference<?> reference;

        ServiceHolder(T service, ServiceReference<?> reference) {
            this.service = service;
            this.reference = reference;
        }

        public T getService() {
            return service;
        }

        public ServiceReference<?> getServiceReference() {
            return reference;
        }

        /** A reference with a higher ranking (or, at equal ranking, a lower id) comes first. */
        public int compareTo(OsgiServiceHolder<?> other) {
            // The arguments are swapped: ServiceReference.compareTo orders the higher ranked
            // reference last, so this puts it first.
            return other.getServiceReference().compareTo(reference);
        }
    }
}
