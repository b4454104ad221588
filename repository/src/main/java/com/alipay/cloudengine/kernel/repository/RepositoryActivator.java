/*
 * At bundle start, finds the config directory under the kernel home framework property and
 * registers each .properties file in it with ConfigurationAdmin as a factory configuration whose
 * factory PID is the file name minus its extension. start resolves the service and the directory,
 * then passes each matching file to registerConfiguration. That method finds or creates the
 * configuration, loads the file and updates it. stop does nothing.
 */
package com.alipay.cloudengine.kernel.repository;

import com.alipay.cloudengine.extensions.osgi.OsgiFrameworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * 读取properties配置文件，注册到ConfigurationAdmin
 * 
 */
public class RepositoryActivator implements BundleActivator {

    public static final String KERNEL_HOME = "com.alipay.cloudengine.kernel.home";

    public static final String CONFIG_HOME = "config";

    public void start(BundleContext context) throws Exception {
        ConfigurationAdmin configurationAdmin = OsgiFrameworkUtils.getService(
            context, ConfigurationAdmin.class).getService();

        String serverHome = context.getProperty(KERNEL_HOME);
        // An unset property makes serverHome null, which concatenates to "null" followed by the
        // separator and config, so the existence check below fails.
        String configHome = serverHome + File.separator + CONFIG_HOME;

        File dir = new File(configHome);
        if (!dir.exists()) {
            throw new FileNotFoundException("config directory is not exist!");
        }

        File[] children = dir.listFiles();
        for (File child : children) {
            // The match is case-sensitive; for example app.PROPERTIES is skipped.
            if (child.getName().endsWith(".properties")) {
                registerConfiguration(configurationAdmin, child);
            }
        }

    }

    private void registerConfiguration(ConfigurationAdmin configurationAdmin,
                                       File file) throws IOException, InvalidSyntaxException {
        // Cuts at the last occurrence, so a.properties.properties yields the PID a.properties.
        String pid = file.getName().substring(
            0,
            file.getName().lastIndexOf(".properties"));
        // The factory configuration of an earlier start is reused, so a restart adds no other
        // instance; a new one is bound to no bundle, so the factory of any bundle receives it.
        Configuration[] existing = configurationAdmin.listConfigurations("("
            + ConfigurationAdmin.SERVICE_FACTORYPID + "=" + pid.replaceAll("[\\\\()*]", "\\\\$0") + ")");
        // When several configurations share the factory PID, only the first returned one is
        // updated.
        Configuration configuration = existing != null ? existing[0] : configurationAdmin
            .createFactoryConfiguration(pid, null);
        Properties prop = new Properties();
        FileInputStream in = new FileInputStream(file);
        try {
            prop.load(in);
        } finally {
            // Closing in finally releases the file even when load throws on malformed input.
            in.close();
        }
        // Replaces the configuration's whole dictionary with the file's contents, so keys removed
        // from the file disappear.
        configuration.update(prop);
    }

    public void stop(BundleContext context) throws Exception {
    }

}
