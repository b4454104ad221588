/*
 * Runs the startup notification once, when this bundle starts, by wiring a DefaultNotifierService
 * with EventAdmin and the bundle context and calling service().
 */
package com.alipay.cloudengine.kernel.notifier;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;

public class NotifierActivator implements BundleActivator {

    @Override
    public void start(BundleContext ctx) throws Exception {
        ServiceReference<EventAdmin> serviceRef = ctx.getServiceReference(EventAdmin.class);
        // Without a registered EventAdmin, the notifier is skipped silently: no event, log or
        // version line.
        if(serviceRef == null){
            return;
        }
        EventAdmin eventAdmin = ctx.getService(serviceRef);
        DefaultNotifierService defaultNotifierService = new DefaultNotifierService();
        defaultNotifierService.setBundleContext(ctx);
        defaultNotifierService.setEventAdmin(eventAdmin);
        defaultNotifierService.service();
    }

    /**
     * Nothing to undo, since start keeps no state.
     */
    @Override
    public void stop(BundleContext ctx) throws Exception {

    }
}
