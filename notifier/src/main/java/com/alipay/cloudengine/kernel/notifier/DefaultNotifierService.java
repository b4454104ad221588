/*
 * Announces that the kernel has finished starting. It publishes a deploy-completed event through
 * EventAdmin, logs startup timing and tables of every installed bundle and registered
 * declarative-services component, then records and prints the release version. The bundle context
 * and EventAdmin come in through setters and must both be set before service() is called, since
 * service() and print() dereference them. The logged tables line up their columns with padLine,
 * which pads by encoded byte count.
 */
package com.alipay.cloudengine.kernel.notifier;

import com.alipay.cloudengine.util.metrics.MetricsHolder;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.Component;
import org.eclipse.equinox.internal.ds.InstanceProcess;
import org.eclipse.osgi.framework.internal.core.FrameworkProperties;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultNotifierService implements NotifierService {

    private final Logger logger     = LoggerFactory.getLogger(getClass());
    /**
     * Separate logger channel for the startup-duration profile, so the timing detail can be routed
     * apart from the ordinary log.
     */
    private final Logger logprofile = LoggerFactory.getLogger("CE_START_PROFILE");

    private EventAdmin eventAdmin;
    private BundleContext bundleContext;
    private static final String TOPIC_DEPLOYED_COMPLETED = "com/alipay/cloudengine/kernel/deploy/COMPLETED";

    @Override
    public void service() {
        Map<String, Object> property = new HashMap<String, Object>();
        // sendEvent delivers synchronously, so every handler of the completion topic runs before
        // the logging below; the event carries no properties.
        eventAdmin.sendEvent(new Event(TOPIC_DEPLOYED_COMPLETED, property));
        // Only InvalidSyntaxException is caught here, and it is logged so that the version is
        // still recorded and the completion line still printed.
        try {
            // 启动耗时信息
            printDuration();
            // 启动信息
            print();
        } catch (InvalidSyntaxException e) {
            logger.error("打印CloudEngine系统日志出现错误!!!", e);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        // If the property is unset, version is null and the console line reads "CloudEngine
        // vnull".
        String version = FrameworkProperties.getProperty("cloudengine.release.version");

        MetricsHolder.setCloudEngineVersion(version);

        System.out.println(sdf.format(Calendar.getInstance().getTime()) + " CloudEngine v" + version + " 启动完成，开始部署业务系统！");
    }

    protected void print() throws InvalidSyntaxException {

        Bundle[] allBundles = bundleContext.getBundles();
        logger.info("CloudEngine启动的系统bundle数量为" + allBundles.length + "个，清单:");

        logger.info("| " + padLine("ID", 8, " ") + padLine("状态", 14, " ") + "名称");
        for (Bundle bundle : allBundles) {
            long id = bundle.getBundleId();
            String state = getState(bundle.getState());
            String name = bundle.getSymbolicName() + "_" + bundle.getVersion();
            logger.info("| " + padLine(String.valueOf(id), 8, " ") + padLine(state, 14, " ") + name);

        }

        // Orders components by ascending id, returning -1, 0 or 1; Arrays.sort on objects is
        // stable, so components with equal ids keep their original order.
        Comparator<Component> comp = new Comparator<Component>() {
            public int compare(Component a, Component b) {
                if (a.getId() > b.getId()) {
                    return 1;
                } else if (a.getId() < b.getId()) {
                    return -1;
                }
                return 0;
            }
        };
        // Components are read from the static resolver held by the Equinox DS InstanceProcess, and
        // the array is sorted in place before printing.
        Component[] components = InstanceProcess.resolver.mgr.getComponents();
        Arrays.sort(components, comp);

        logger.info("----------------------------------------------------------------------------");
        logger.info("CloudEngine注册的系统组件数量为" + components.length + "个，清单:");
        logger.info("| " + padLine("ID", 8, " ") + padLine("状态", 14, " ") + padLine("名称", 45, " ") + "所在Bundle");
        for (Component component : components) {
            long id = component.getId();
            String name = component.getName();
            String state = getComponentState(component.getState());
            // Each row ends with the owning bundle as symbolic name and version joined by an
            // underscore, matching the bundle table above.
            String bundle = component.getBundle().getSymbolicName() + "_" + component.getBundle().getVersion();
            logger.info("| " + padLine(String.valueOf(id), 8, " ") + padLine(state, 14, " ")
                        + padLine(name, 45, " ") + bundle);

        }

    }

    private void printDuration() {
        // The property holds a preformatted duration summary; when it is unset, nothing is logged.
        String detail = FrameworkProperties.getProperty("ce.bundle.start.duration");
        if (detail != null) {
            logprofile.info(detail);
        }
    }

    /**
     * Maps an OSGi bundle state constant to its name; any value outside these six constants yields
     * INVOID_STATE.
     */
    private String getState(int i) {
        if (i == Bundle.ACTIVE) {
            return "ACTIVE";
        } else if (i == Bundle.INSTALLED) {
            return "INSTALLED";
        } else if (i == Bundle.RESOLVED) {
            return "RESOLVED";
        } else if (i == Bundle.STARTING) {
            return "STARTING";
        } else if (i == Bundle.STOPPING) {
            return "STOPPING";
        } else if (i == Bundle.UNINSTALLED) {
            return "UNINSTALLED";
        }
        return "INVOID_STATE";
    }

    /**
     * Same mapping for SCR component states, checked against ten constants with the same fallback.
     */
    private String getComponentState(int i) {
        if (i == Component.STATE_ACTIVATING) {
            return "ACTIVATING";
        } else if (i == Component.STATE_ACTIVE) {
            return "ACTIVE";
        } else if (i == Component.STATE_DEACTIVATING) {
            return "DEACTIVATING";
        } else if (i == Component.STATE_DESTROYED) {
            return "DESTROYED";
        } else if (i == Component.STATE_DISABLED) {
            return "DISABLED";
        } else if (i == Component.STATE_DISABLING) {
            return "DISABLING";
        } else if (i == Component.STATE_ENABLED) {
            return "ENABLED";
        } else if (i == Component.STATE_ENABLING) {
            return "ENABLING";
        } else if (i == Component.STATE_REGISTERED) {
            return "REGISTERED";
        } else if (i == Component.STATE_UNSATISFIED) {
            return "UNSATISFIED";
        }
        return "INVOID_STATE";
    }

    /**
     * Appends (length - 1 - byte count of line) copies of space, counting bytes in the platform
     * default charset. Example: padLine("ID", 8, " ") adds 8 - 2 - 1 = 5 spaces; under UTF-8, "状态"
     * is 6 bytes, so a width of 14 adds 7. A line of length - 1 bytes or more gets no padding and
     * is never truncated.
     */
    private String padLine(String line, int length, String space) {
        StringBuilder sb = new StringBuilder();
        sb.append(line);
        int spaces = length - line.getBytes().length - 1;
        for (int i = 0; i < spaces; i++) {
            sb.append(space);
        }
        return sb.toString();
    }

    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public void setEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }
}
