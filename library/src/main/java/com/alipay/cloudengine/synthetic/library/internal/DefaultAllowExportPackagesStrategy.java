/*
 * Allow strategy backed by two lists, exact package names and prefixes taken from patterns ending
 * in .*; a package is exported only if it matches one of them.
 */
package com.alipay.cloudengine.synthetic.library.internal;

import com.alipay.cloudengine.synthetic.library.AllowExportPackagesStrategy;
import com.alipay.cloudengine.util.common.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DefaultAllowExportPackagesStrategy implements AllowExportPackagesStrategy {

    private List<String> allowPattens = new ArrayList<String>();
    private List<String> allowPackages = new ArrayList<String>();

    public DefaultAllowExportPackagesStrategy() {
    }

    public DefaultAllowExportPackagesStrategy(String allowPackages, String allowPatten) {
        init(allowPackages, allowPatten);
    }

    /**
     * Both arguments are comma-separated lists; null or blank input adds nothing, and each
     * non-blank piece is trimmed before it is added.
     */
    protected void init(String allowPackages, String allowPatten) {
        if (StringUtils.hasText(allowPackages)) {
            String[] pkgs = allowPackages.split(",");
            for (String pkg : pkgs) {
                if (StringUtils.hasText(pkg)) {
                    addAllowPackages(pkg.trim());
                }
            }
        }
        if (StringUtils.hasText(allowPatten)) {
            String[] pattens = allowPatten.split(",");
            for (String patten : pattens) {
                if (StringUtils.hasText(patten)) {
                    addAllowPatten(patten.trim());
                }
            }
        }
    }

    /**
     * 只有允许导出的才能被导出
     */
    @Override
    public boolean decideExport(String packageName) {
        for (String filter : allowPackages) {
            if (filter.equals(packageName)) {
                return true;
            }
        }
        // Prefix test on the stored pattern without its .*, so com.foo.* matches com.foo itself,
        // com.foo.bar and any other name beginning with com.foo.
        for (String filter : allowPattens) {
            if (packageName.startsWith(filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 增加允许导出的包名
     */
    @Override
    public void addAllowPackages(String packageName) {
        allowPackages.add(packageName);
    }

    /**
     * 增加允许导出的规则
     */
    @Override
    public void addAllowPatten(String packageName) {
        // Only patterns ending in .* are kept, stored without those two characters; any other
        // pattern is dropped without notice.
        if (packageName.endsWith(".*")) {
            packageName = packageName.substring(0, packageName.length() - 2);
            allowPattens.add(packageName);
        }
    }

}
