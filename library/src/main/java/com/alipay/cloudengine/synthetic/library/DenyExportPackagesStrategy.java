/*
 * Export strategy that refuses packages named exactly or matched by a deny pattern.
 */
package com.alipay.cloudengine.synthetic.library;

/**
 *
 * 不允许导出的包列表
 *
 */
public interface DenyExportPackagesStrategy extends ExportPackagesStrategy {

    void addDenyPackages(String packageName);

    void addDenyPatten(String packageName);

}
