package com.alipay.cloudengine.extensions.equinox;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 插件相关classloader
 */
public interface PluginClassLoader {
    // 定义基于eclipse插件体系的插件ID
    static final String PLUGIN_ID = "plugin_id";

    /**
     * 获取插件ID
     *
     * @return 返回插件ID
     */
    public String getPluginID();

    /**
     * 获取插件工作空间路径
     *
     * @return 返回插件工作空间路径
     */
    public String getPluginWorkingArea();

    /**
     * 动态add插件classpath
     *
     * @param path 基于file路径
     * @throws MalformedURLException url异常
     */
    public void addPluginClasspath(String path) throws MalformedURLException;

    /**
     * 动态add插件classpath
     *
     * @param path 基于url地址
     */
    public void addPluginClasspath(URL path);

    /**
     * 删除已add插件classpath动态增加的classpath资源路径（基于file）
     *
     * @param path file路径
     * @throws MalformedURLException url异常
     */
    public void removePluginClasspath(String path) throws MalformedURLException;

    /**
     * 删除已add插件classpath动态增加的classpath资源路径（基于url）
     *
     * @param path url地址
     */
    public void removePluginClasspath(URL path);
}
