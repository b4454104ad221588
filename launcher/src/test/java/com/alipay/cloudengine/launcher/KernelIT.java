/*
 * Starts one kernel for the whole class with a DeployProbe bundle installed, and waits for the
 * notifier's startup line before any test runs. The first three tests read that kernel's console
 * lines and log file. They check the announced version against configuration/config.ini, that one
 * deploy-completed event reached the probe, the bundle table in the log, and the factory
 * configuration the repository makes. The last test starts two kernels of its own, one whose
 * log4j-for-test.properties redirects logging and one with no config directory, and closes each
 * through try-with-resources.
 */
package com.alipay.cloudengine.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.cloudengine.launcher.probe.DeployProbe;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.io.FileInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The kernel as the launcher starts it: the notifier, the log set-up and the config repository.
 */
public class KernelIT {

    private static Kernel kernel;

    @BeforeClass
    public static void startKernel() throws Exception {
        kernel = new Kernel();
        // The Import-Package header lists the three OSGi packages DeployProbe uses: the framework,
        // Configuration Admin and Event Admin.
        File probe = Kernel.bundle(new File(kernel.dir, "probe.jar"), "Bundle-SymbolicName: deploy.probe\n"
            + "Bundle-Activator: " + DeployProbe.class.getName() + "\n"
            + "Import-Package: org.osgi.framework,org.osgi.service.cm,org.osgi.service.event",
            DeployProbe.class);
        // Waiting for the startup line here means every test sees a kernel that has finished
        // starting, including the probe's output.
        kernel.install(probe, 3).start().awaitLine("启动完成");
    }

    @AfterClass
    public static void stopKernel() {
        kernel.close();
    }

    @Test
    public void notifierAnnouncesTheConfiguredVersionAfterTheDeployEvent() throws Exception {
        Properties config = new Properties();
        // The expected version is read from the built home's config.ini, so the test follows
        // whatever version the build writes there.
        try (FileInputStream in = new FileInputStream(new File(Kernel.BUILT_HOME, "configuration/config.ini"))) {
            config.load(in);
        }
        String version = config.getProperty("cloudengine.release.version");
        String line = kernel.awaitLine("启动完成");
        assertTrue(line, line.endsWith(" CloudEngine v" + version + " 启动完成，开始部署业务系统！"));
        // Exactly one COMPLETED line means the probe's wildcard deploy subscription received the
        // event once and not repeatedly.
        assertEquals(1, kernel.lines("PROBE event com/alipay/cloudengine/kernel/deploy/COMPLETED").size());
    }

    @Test
    public void logSetUpWritesTheNotifierTablesThroughTheConfiguredAppender() throws Exception {
        String log = new String(Files.readAllBytes(new File(kernel.logRoot,
            "logs/cloudengine/cloudengine.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("CE log init success."));
        assertTrue(log, log.contains("CloudEngine启动的系统bundle数量为"));
        assertTrue(log, log.contains("REGISTERED   com.alipay.cloudengine.instrument.attach.InstrumentAttachService"));
        assertEquals("log4j complains of nothing", 0, kernel.lines("log4j:").size());
        // every bundle started before the notifier is ACTIVE; the fragment stays RESOLVED
        for (String row : log.substring(0, log.indexOf("-----")).split("\n")) {
            // Only rows before the first dashed line are checked. A row such as "| 12   ACTIVE
            // ..." matches the id pattern, while id 0, the slf4j.log4j12 row and ce-notifier
            // itself are skipped.
            if (row.matches(".*\\| \\d+ +\\S+ .*") && !row.matches(".*\\| 0 .*")
                && !row.contains("slf4j.log4j12") && !row.contains("ce-notifier")) {
                assertTrue(row, row.contains(" ACTIVE "));
            }
        }
    }

    @Test
    public void eachConfigPropertiesFileBecomesAFactoryConfiguration() throws Exception {
        // The factory callback line is awaited first. values() sorts keys, so greeting precedes
        // owner in both expected lines.
        kernel.awaitLine("PROBE factory example {greeting=hello, owner=cloudengine}");
        assertEquals("PROBE config example {greeting=hello, owner=cloudengine}",
            kernel.awaitLine("PROBE config"));
        assertEquals("one configuration after the repository restarts", 1, kernel.lines("PROBE config").size());
    }

    @Test
    public void log4jForTestPropertiesWinsAndAKernelHomeWithoutConfigFailsTheRepository() throws Exception {
        try (Kernel other = new Kernel()) {
            File testLog = new File(other.dir, "test.log");
            // ISO-8859-1 is the encoding java.util.Properties uses when loading a stream, so the
            // file reads back byte for byte.
            Files.write(new File(other.home, "config/log4j-for-test.properties").toPath(), (
                "log4j.rootLogger=INFO, T\nlog4j.appender.T=org.apache.log4j.FileAppender\n"
                + "log4j.appender.T.File=" + testLog + "\nlog4j.appender.T.layout=org.apache.log4j.PatternLayout\n")
                .getBytes(StandardCharsets.ISO_8859_1));
            other.start().awaitLine("启动完成");
            assertTrue(new String(Files.readAllBytes(testLog.toPath()), StandardCharsets.UTF_8)
                .contains("CE log init success."));
            // With the test properties in place, the default cloudengine.log must not be created.
            assertTrue(!new File(other.logRoot, "logs/cloudengine/cloudengine.log").exists());
        }
        try (Kernel bare = new Kernel()) {
            // Files are deleted first because File.delete cannot remove a directory that still has
            // entries.
            for (File file : new File(bare.home, "config").listFiles()) {
                file.delete();
            }
            new File(bare.home, "config").delete();
            bare.start().awaitLine("启动完成");
            bare.awaitLine("java.io.FileNotFoundException: config directory is not exist!");
            String bundles = bare.command("ss");
            // (?s) lets . cross the newlines of the ss table. After the missing-directory failure,
            // the repository bundle must show RESOLVED.
            assertTrue(bundles, bundles.matches("(?s).*\\d+\\s+RESOLVED\\s+ce-repository_.*"));
        }
    }
}
