/*
 * Registers itself as an Event Admin handler for every deploy topic and as the managed service
 * factory "example". It then stops and starts the ce-repository bundle, so the repository starts
 * again while that factory exists. After the restart it asks Configuration Admin for each
 * configuration with factory pid example and prints it. Event, factory-update and configuration
 * lines all go to standard output with a PROBE prefix, and values() strips service.* keys and
 * sorts the rest.
 */
package com.alipay.cloudengine.launcher.probe;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Test bundle started before the notifier: prints the deploy-completed events it gets, what its
 * managed service factory "example" is given, and, after restarting the repository bundle, the
 * configurations the repository made of config/example.properties.
 */
public class DeployProbe implements BundleActivator, EventHandler, ManagedServiceFactory {

    public void start(BundleContext context) throws Exception {
        Dictionary<String, Object> props = new Hashtable<String, Object>();
        props.put(EventConstants.EVENT_TOPIC, "com/alipay/cloudengine/kernel/deploy/*");
        context.registerService(EventHandler.class.getName(), this, props);
        Dictionary<String, Object> factory = new Hashtable<String, Object>();
        factory.put("service.pid", "example");
        context.registerService(ManagedServiceFactory.class.getName(), this, factory);
        // The restart happens only after both registrations, so the repository starts again with
        // the example factory already present.
        for (Bundle bundle : context.getBundles()) {
            if ("ce-repository".equals(bundle.getSymbolicName())) {
                bundle.stop();
                bundle.start();
            }
        }
        ConfigurationAdmin admin = (ConfigurationAdmin) context.getService(context
            .getServiceReference(ConfigurationAdmin.class.getName()));
        Configuration[] configurations = admin.listConfigurations("(service.factoryPid=example)");
        // listConfigurations returns null rather than an empty array when nothing matches, hence
        // the substitute empty array.
        for (Configuration configuration : configurations == null ? new Configuration[0] : configurations) {
            System.out.println("PROBE config " + configuration.getFactoryPid() + " " + values(configuration.getProperties()));
        }
    }

    /**
     * Keeps only keys not starting with "service.", which leaves out Configuration Admin's
     * service.pid and service.factoryPid. A TreeMap orders the rest, so owner=cloudengine and
     * greeting=hello print as {greeting=hello, owner=cloudengine}.
     */
    private static TreeMap<String, Object> values(Dictionary<String, ?> properties) {
        TreeMap<String, Object> values = new TreeMap<String, Object>();
        for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            if (!key.startsWith("service.")) {
                values.put(key, properties.get(key));
            }
        }
        return values;
    }

    public void handleEvent(Event event) {
        System.out.println("PROBE event " + event.getTopic());
    }

    public String getName() {
        return "example";
    }

    public void updated(String pid, Dictionary<String, ?> properties) {
        System.out.println("PROBE factory example " + values(properties));
    }

    public void deleted(String pid) {
    }

    public void stop(BundleContext context) {
    }
}
