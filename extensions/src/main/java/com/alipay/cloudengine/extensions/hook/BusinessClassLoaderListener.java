/*
 * Declares two callbacks that take a bundle manifest map and a class loader: one is a creation
 * notice, the other returns a list of resource path strings.
 */
package com.alipay.cloudengine.extensions.hook;

import java.util.List;
import java.util.Map;

public interface BusinessClassLoaderListener {

    void businessClassLoaderCreated(Map<String, Object> manifest, ClassLoader classLoader);

    List<String> customClassLoaderResoucesPath(Map<String, Object> manifest,
                                               ClassLoader classLoader);
}
