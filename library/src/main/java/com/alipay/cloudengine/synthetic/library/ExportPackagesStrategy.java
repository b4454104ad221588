package com.alipay.cloudengine.synthetic.library;

/**
 *
 * 包导出策略，合成动态导入时，需要设置Export-Packages
 *
 */
public interface ExportPackagesStrategy {

    /**
     * 判断该包是否可以导出
     * @param packageName
     */
    boolean decideExport(String packageName);

}
