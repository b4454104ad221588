/*
 * Builds a strategy from one fixed set of allow and deny properties plus a chosen
 * Filter-Export-Chain, and lists which of nine package names it exports.
 */
package com.alipay.cloudengine.synthetic.library.internal;

import static org.junit.Assert.assertEquals;

import com.alipay.cloudengine.synthetic.library.ExportPackagesStrategy;

import java.util.Properties;

import org.junit.Test;

public class ExportPackagesStrategyTest {

    private static final String[] PACKAGES = { "com.a", "com.b", "com.c", "com.d", "org.x", "org.x.sub",
            "org.xy", "org.y", "org.y.z" };

    /** The packages of PACKAGES the strategy built from the chain exports. */
    private static String exported(String chain) {
        Properties properties = new Properties();
        properties.setProperty("Filter-Export-Chain", chain);
        // Names in these lists are trimmed: "com.a, com.b" still exports com.b under allow.
        properties.setProperty("Allow-Export-Packages", "com.a, com.b");
        properties.setProperty("Allow-Export-Patten", "org.x.*, org.y");
        properties.setProperty("Deny-Export-Packages", "com.a,com.d");
        properties.setProperty("Deny-Export-Patten", "org.x.*");
        ExportPackagesStrategy strategy = new DefaultExportPackagesStrategyFactory().create(properties);
        StringBuilder exported = new StringBuilder();
        for (String name : PACKAGES) {
            if (strategy.decideExport(name)) {
                exported.append(name).append(' ');
            }
        }
        return exported.toString().trim();
    }

    @Test
    public void allowExportsExactNamesAndPrefixesOfDotStarPatternsOnly() {
        // org.x.* matches by plain string prefix, so org.xy passes too, while org.y, lacking .*,
        // matches nothing.
        assertEquals("com.a com.b org.x org.x.sub org.xy", exported("allow"));
    }

    @Test
    public void denyExportsAllButExactNamesAndPrefixesOfDotStarPatterns() {
        // Deny drops com.a, com.d and every name starting with org.x, leaving the other four.
        assertEquals("com.b com.c org.y org.y.z", exported("deny"));
    }

    @Test
    public void aChainExportsWhatAnyOfItsStrategiesExports() {
        assertEquals("com.a com.b com.c org.x org.x.sub org.xy org.y org.y.z", exported("deny,allow"));
        // " allow" with its leading space names no strategy, so that chain acts as deny alone.
        assertEquals("untrimmed names are not tags", exported("deny"), exported("deny, allow"));
        assertEquals("", exported(""));
        // A factory given no properties at all yields a strategy that exports any name.
        assertEquals(true, new DefaultExportPackagesStrategyFactory().create().decideExport("any"));
    }
}
