/*
 * Export strategy that admits packages named exactly or matched by an allow pattern.
 */
package com.alipay.cloudengine.synthetic.library;

/**
 *
 * 允许导出包，会导出指定包下所有的类
 *
 */
public interface AllowExportPackagesStrategy extends ExportPackagesStrategy {

    void addAllowPackages(String packageName);

    void addAllowPatten(String packageName);
}
