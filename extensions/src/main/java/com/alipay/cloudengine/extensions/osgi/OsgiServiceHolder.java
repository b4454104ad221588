/*
 * Pairs an OSGi service object with its ServiceReference, comparable against holders of any
 * service type.
 */
package com.alipay.cloudengine.extensions.osgi;

import org.osgi.framework.ServiceReference;

public interface OsgiServiceHolder<T> extends Comparable<OsgiServiceHolder<?>> {
    T getService();
    ServiceReference<?> getServiceReference();
}
