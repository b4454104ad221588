/*
 * Combines named strategies in chain order and exports a package as soon as any one of them
 * accepts it.
 */
package com.alipay.cloudengine.synthetic.library.internal;

import com.alipay.cloudengine.synthetic.library.ExportPackagesStrategy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DefaultExportPackagesStrategy implements ExportPackagesStrategy {

    private Map<String, ExportPackagesStrategy> strategyMap = new HashMap<String, ExportPackagesStrategy>();
    private LinkedList<String>                  filterChain = new LinkedList<String>();

    public DefaultExportPackagesStrategy(Map<String, ExportPackagesStrategy> strategyMap,
                                         LinkedList<String> filterChain) {
        this.strategyMap = strategyMap;
        this.filterChain = filterChain;
    }

    @Override
    public boolean decideExport(String packageName) {
        // Each chain name must have an entry in strategyMap, else get returns null and the call
        // throws NullPointerException; an empty chain exports nothing.
        for (String name : filterChain) {
            ExportPackagesStrategy strategy = strategyMap.get(name);
            if (strategy.decideExport(packageName)) {
                return true;
            }
        }
        return false;
    }

}
