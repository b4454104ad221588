/*
 * Configures log4j when the OSGi bundle starts, using files in the config directory under the
 * kernel home property. A log4j-for-test.properties file, if present, takes priority and is
 * applied through PropertyConfigurator. Otherwise cloudengine-log4j.xml is read as UTF-8, its
 * ${...} variables are filled from the CloudEngine configuration map plus encoding and
 * loggingRoot, and the result goes to DOMConfigurator. Each configured path then logs one info
 * line, and stop does nothing.
 */
package com.alipay.cloudengine.kernel.log;

import com.alipay.cloudengine.util.common.StringUtils;
import com.alipay.cloudengine.util.config.CloudEngineConfigure;
import com.alipay.cloudengine.util.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.xml.DOMConfigurator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.LoggerFactory;

/**
 * 日志输出功能
 * 
 */
public class LogActivator implements BundleActivator {

    /**
     * CLOUDENGINE_HOME
     */
    public final static String KERNEL_HOME  = "com.alipay.cloudengine.kernel.home";

    /**
     * Set from the bundle context in start and read only there.
     */
    private String             home;

    /**
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // If the property is missing, home is null and string concatenation turns the path into
        // "null/config/".
        home = context.getProperty(KERNEL_HOME);
        String config = home + File.separator + "config" + File.separator;
        File log4jForTest = new File(config, "log4j-for-test.properties");
        if (log4jForTest.exists()) {
            //开发测试用
            Properties log4jProps = new Properties();
            try (InputStream retInput = new FileInputStream(log4jForTest)) {
                log4jProps.load(retInput);
            }
            PropertyConfigurator.configure(log4jProps);
            initLog();
            // Returning here keeps the XML configuration from overriding the test properties.
            return;
        }
        String log4j = config + "cloudengine-log4j.xml";
        File file = new File(log4j);
        // With neither file present, log4j is left unconfigured and no init message is logged.
        if (file.exists()) {
            Map<String, String> map = CloudEngineConfigure.getCloudEngineConfigure().getConfig();
            // Puts the encoding and loggingRoot entries into the passed map before building the
            // substituted text.
            Reader reader = convertVariables(map, file);
            new DOMConfigurator().doConfigure(reader, LogManager.getLoggerRepository());
            initLog();
        }
    }

    private void initLog() {
        LoggerFactory.getLogger(LogActivator.class).info("CE log init success.");
    }

    /**
     * Reads the log config file and substitutes variables from the given properties
     * plus encoding and loggingRoot.
     */
    private Reader convertVariables(Map<String, String> sysProps, File logfile) {
        String encoding = System.getProperty("file.encoding", "UTF-8");
        sysProps.put("encoding", encoding);
        String loggingRoot = System.getProperty("logger.rootpath");
        if (!StringUtils.hasText(loggingRoot)) {
            // Backslashes become slashes, so C:\Users\x yields C:/Users/x and then C:/Users/x/logs
            // below.
            loggingRoot = System.getProperty("user.home").replace("\\", "/");
        }
        loggingRoot = loggingRoot + "/logs";
        sysProps.put("loggingRoot", loggingRoot);

        String ceLogHome = loggingRoot + "/cloudengine";
        File file = new File(ceLogHome);
        if (!file.exists()) {
            // Creates the cloudengine directory and any missing parents ahead of configuration.
            file.mkdirs();
        }
        Properties props = new Properties();
        props.putAll(sysProps);
        String fileString = "";
        try {
            fileString = FileUtils.readFileToString(logfile, Charset.forName("UTF-8"));
        } catch (IOException e) {
            // The unchecked exception propagates out of start, so the bundle fails to start.
            throw new RuntimeException("read logFile To String error! detial [" + e.getMessage()+"]");
        }
        // A value such as ${loggingRoot}/cloudengine/a.log becomes /home/x/logs/cloudengine/a.log.
        fileString = subst(fileString, props);//转变量替换
        return new StringReader(fileString);
    }

    protected String subst(String value, Properties props) {
        try {
            // log4j checks system properties before props for each key and throws on an unclosed
            // ${.
            return OptionConverter.substVars(value, props);
        } catch (IllegalArgumentException e) {
            LogLog.warn("Could not perform variable substitution.", e);
            // Falls back to the unsubstituted text, so configuration proceeds with literal
            // placeholders.
            return value;
        }
    }

    /**
     * (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
    }
}
