/*
 * Stores the OSGi bundle context in a static field when the bundle starts, so other classes can
 * read framework properties.
 */
package com.alipay.cloudengine.instrument.attach;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    public static BundleContext ctx;

    public void start(BundleContext ctx) throws Exception {
        Activator.ctx = ctx;
    }

    public void stop(BundleContext context) throws Exception {

    }

}
