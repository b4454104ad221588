/*
 * Deny strategy mirroring the allow strategy: a package is refused if it equals a listed name or
 * starts with a stored pattern prefix, and exported otherwise, so with nothing configured every
 * package is exported.
 */
package com.alipay.cloudengine.synthetic.library.internal;

import com.alipay.cloudengine.synthetic.library.DenyExportPackagesStrategy;
import com.alipay.cloudengine.util.common.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DefaultDenyExportPackagesStrategy implements DenyExportPackagesStrategy {

    private List<String> denyPattens = new ArrayList<String>();
    private List<String> denyPackages = new ArrayList<String>();

    public DefaultDenyExportPackagesStrategy() {
    }

    public DefaultDenyExportPackagesStrategy(String denyPackages, String denyPatten) {
        init(denyPackages, denyPatten);
    }

    /**
     * Parses comma-separated deny names and patterns; null or blank input adds nothing and each
     * kept piece is trimmed.
     */
    protected void init(String denyPackages, String denyPatten) {
        if (StringUtils.hasText(denyPackages)) {
            String[] pkgs = denyPackages.split(",");
            for (String pkg : pkgs) {
                if (StringUtils.hasText(pkg)) {
                    addDenyPackages(pkg.trim());
                }
            }
        }
        if (StringUtils.hasText(denyPatten)) {
            String[] pattens = denyPatten.split(",");
            for (String patten : pattens) {
                if (StringUtils.hasText(patten)) {
                    addDenyPatten(patten.trim());
                }
            }
        }
    }

    /**
     * 不允许导出的，就不能导出
     */
    @Override
    public boolean decideExport(String packageName) {
        // Exact names are checked before patterns, though either match alone refuses the package.
        for (String filter : denyPackages) {
            if (filter.equals(packageName)) {
                return false;
            }
        }
        // Patterns hold prefixes without .*; com.x.* stored as com.x refuses com.x and com.x.impl
        // alike.
        for (String filter : denyPattens) {
            if (packageName.startsWith(filter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 增加不允许导出的包名
     */
    @Override
    public void addDenyPackages(String packageName) {
        denyPackages.add(packageName);
    }

    /**
     * 增加不允许导出的规则
     */
    @Override
    public void addDenyPatten(String packageName) {
        // A pattern lacking a trailing .* is ignored, so com.x given as a pattern adds no rule at
        // all.
        if (packageName.endsWith(".*")) {
            packageName = packageName.substring(0, packageName.length() - 2);
            denyPattens.add(packageName);
        }
    }

}
