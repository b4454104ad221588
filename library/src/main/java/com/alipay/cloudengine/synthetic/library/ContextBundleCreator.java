package com.alipay.cloudengine.synthetic.library;

import java.io.File;

import org.osgi.framework.Version;

/**
 * 基于 sofalib 下的 jar 包，基于 OSGI 去创建一个 ContextBundle
 *
 */
public interface ContextBundleCreator {

    /**
     * 基于 library 创建一个 contextBundle(合成的Bundle类)
     * @param library
     * @param syntheticName 合成的应用名字
     * @param syntheticVersion
     * @param activator 合成的appBundle
     */
    public File create(String workPath, String library, Version syntheticVersion, String syntheticName,
                       String activator);

    /**
     * Uses a fixed bundle name and sets no activator. The work path and library are given as
     * paths.
     */
    public File create(String workPath, String library, Version syntheticVersion);

    /**
     * The library directory supplies the jars listed on the bundle classpath and the packages it
     * exports. The returned file is created inside workPath.
     */
    public File create(File workPath, File library, Version syntheticVersion);

}
