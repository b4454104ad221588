/*
 * Turns configuration keys into an export strategy: Filter-Export-Chain lists deny and allow steps
 * in order. Each step is built from its own package and pattern keys, and the steps are then
 * wrapped in DefaultExportPackagesStrategy.
 */
package com.alipay.cloudengine.synthetic.library.internal;

import com.alipay.cloudengine.synthetic.library.ExportPackagesStrategy;
import com.alipay.cloudengine.synthetic.library.ExportPackagesStrategyFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class DefaultExportPackagesStrategyFactory implements ExportPackagesStrategyFactory {

    public final static String ALLOW_EXPORT_PACKAGES = "Allow-Export-Packages";
    public final static String ALLOW_EXPORT_PATTEN   = "Allow-Export-Patten";
    public final static String DENY_EXPORT_PACKAGES  = "Deny-Export-Packages";
    public final static String DENY_EXPORT_PATTEN    = "Deny-Export-Patten";
    public final static String FILTER_EXPORT_CHAIN   = "Filter-Export-Chain";
    public final static String DENY_TAG              = "deny";
    public final static String ALLOW_TAG             = "allow";

    @Override
    public ExportPackagesStrategy create() {
        // With no settings every package is exported.
        return new ExportPackagesStrategy() {
            @Override
            public boolean decideExport(String packageName) {
                return true;
            }
        };
    }

    @Override
    public ExportPackagesStrategy create(Properties properties) {
        // Copies the properties into a string map; getProperty yields null for a non-String value.
        Set<Object> keys = properties.keySet();
        Map<String, String> map = new HashMap<String, String>();
        for (Object key : keys) {
            map.put(key.toString(), properties.getProperty(key.toString()));
        }
        return create(map);
    }

    @Override
    public ExportPackagesStrategy create(Map<String, String> properties) {
        Map<String, ExportPackagesStrategy> strategyMap = new HashMap<String, ExportPackagesStrategy>();
        LinkedList<String> filterChain = new LinkedList<String>();

        // The chain key is required: without it get returns null and split throws
        // NullPointerException. Names are matched exactly and not trimmed, so "deny, allow" with a
        // space drops the allow step, and unknown names are skipped.
        String filterChainProperties = properties.get(FILTER_EXPORT_CHAIN);
        String[] names = filterChainProperties.split(",");
        for (String name : names) {
            if (DENY_TAG.equals(name)) {
                addDenyExportPackagesStrategy(strategyMap, filterChain, properties);
            } else if (ALLOW_TAG.equals(name)) {
                addAllowExportPackagesStrategy(strategyMap, filterChain, properties);
            }
        }
        // Worked example: chain deny,allow with Deny-Export-Patten com.x.* and
        // Allow-Export-Packages com.x.api exports com.y (deny accepts it), exports com.x.api (deny
        // refuses, allow accepts) and refuses com.x.impl (both refuse).
        return new DefaultExportPackagesStrategy(strategyMap, filterChain);
    }

    protected void addAllowExportPackagesStrategy(Map<String, ExportPackagesStrategy> strategyMap,
                                                  LinkedList<String> filterChain,
                                                  Map<String, String> properties) {
        // Missing keys give null, which the strategy treats as no entries.
        String allowPackages = properties.get(ALLOW_EXPORT_PACKAGES);
        String allowPatten = properties.get(ALLOW_EXPORT_PATTEN);

        ExportPackagesStrategy strategy = new DefaultAllowExportPackagesStrategy(allowPackages,
            allowPatten);
        // Naming a tag twice appends it twice, but the map keeps only the last strategy built, so
        // that one is consulted at both positions.
        filterChain.addLast(ALLOW_TAG);
        strategyMap.put(ALLOW_TAG, strategy);
    }

    protected void addDenyExportPackagesStrategy(Map<String, ExportPackagesStrategy> strategyMap,
                                                 LinkedList<String> filterChain,
                                                 Map<String, String> properties) {
        String denyPackages = properties.get(DENY_EXPORT_PACKAGES);
        String denyPatten = properties.get(DENY_EXPORT_PATTEN);

        ExportPackagesStrategy strategy = new DefaultDenyExportPackagesStrategy(denyPackages,
            denyPatten);
        filterChain.addLast(DENY_TAG);
        strategyMap.put(DENY_TAG, strategy);
    }

}
