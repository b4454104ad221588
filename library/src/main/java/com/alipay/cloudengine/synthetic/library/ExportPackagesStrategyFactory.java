/*
 * Builds an export strategy with no settings, or from settings given as Properties or a string
 * map.
 */
package com.alipay.cloudengine.synthetic.library;

import java.util.Map;
import java.util.Properties;

public interface ExportPackagesStrategyFactory {

    public ExportPackagesStrategy create();

    public ExportPackagesStrategy create(Properties properties);

    public ExportPackagesStrategy create(Map<String, String> maps);
}
