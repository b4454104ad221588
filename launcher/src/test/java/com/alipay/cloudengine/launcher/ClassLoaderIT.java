/*
 * Builds one kernel for the class with bundles whose manifests ask for each kind of extension
 * class loader, plus plain jars in the kernel home that those loaders read. Each bundle's
 * LoaderProbe activator prints PROBE lines about what it found; the tests wait for the expected
 * lines and ask the console which loaders define a class. The last test starts a second kernel
 * with other hook configurators.
 */
package com.alipay.cloudengine.launcher;


import com.alipay.cloudengine.launcher.legacy.LegacyLib;
import com.alipay.cloudengine.launcher.lib.CustomLib;
import com.alipay.cloudengine.launcher.lib.LibClass;
import com.alipay.cloudengine.launcher.lib.ListenerLib;
import com.alipay.cloudengine.launcher.probe.FakeDriver;
import com.alipay.cloudengine.launcher.probe.LoaderProbe;
import com.alipay.cloudengine.launcher.probe.Woven;
import com.alipay.cloudengine.launcher.weave.MarkTransformer;
import com.alipay.cloudengine.launcher.weave.WeaveActivator;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The extension's class loaders in the kernel the launcher starts, for bundles this test builds; the
 * bundles' LoaderProbe prints what it finds.
 */
public class ClassLoaderIT {

    /**
     * Activator and imports every probe bundle needs; the consumer appends the legacy package, and
     * the single-loader test removes the weave package because that kernel has no bundle exporting
     * it.
     */
    static final String         PROBE   = "Bundle-Activator: " + LoaderProbe.class.getName() + "\n"
                                        + "Import-Package: org.osgi.framework,org.eclipse.osgi.framework.adaptor,"
                                        + "com.alipay.cloudengine.extensions.equinox,com.alipay.cloudengine.extensions.hook,"
                                        + "com.alipay.cloudengine.kernel.osgi,com.alipay.cloudengine.launcher.weave";
    /**
     * Shared by the ace and plugin bundles: libs.jar is packed into both, while missing.jar is
     * named deliberately so the missing-entry message can be checked; Loader-Class names the
     * transformer exported by the weave bundle.
     */
    private static final String WEAVING = "Modules-Classpath: libs.jar, missing.jar\n"
                                          + "Loader-Class: " + MarkTransformer.class.getName() + "\n";

    /**
     * Started once for all tests and never restarted, so each test only reads output that startup
     * produced or queries the console.
     */
    private static Kernel       kernel;

    @BeforeClass
    public static void startKernel() throws Exception {
        kernel = new Kernel();
        File dir = kernel.dir;
        // libs.jar is only built here, not installed; passing the File to the ace and plugin jars
        // stores it there under its own name, matching their Modules-Classpath.
        File libs = Kernel.bundle(new File(dir, "libs.jar"), "", LibClass.class, "lib.txt");
        // listener.jar, custom.jar and synthetic/demo/legacy.jar go into the kernel home rather
        // than into a bundle, so only the loaders that add them can serve LegacyLib, ListenerLib
        // and CustomLib.
        Kernel.bundle(new File(kernel.home, "listener.jar"), "", ListenerLib.class);
        Kernel.bundle(new File(kernel.home, "custom.jar"), "", CustomLib.class);
        new File(kernel.home, "synthetic/demo").mkdirs();
        Kernel.bundle(new File(kernel.home, "synthetic/demo/legacy.jar"), "", LegacyLib.class,
            "com/alipay/cloudengine/launcher/legacy/legacy.txt");
        // The weave bundle starts at level 3, before the ace and plugin bundles at level 5 that
        // need its transformer class.
        kernel.install(Kernel.bundle(new File(dir, "weave.jar"), "Bundle-SymbolicName: weave\n"
            + "Bundle-Activator: " + WeaveActivator.class.getName() + "\n"
            + "Export-Package: com.alipay.cloudengine.launcher.weave\n"
            + "Import-Package: org.osgi.framework,com.alipay.cloudengine.extensions.hook",
            WeaveActivator.class, MarkTransformer.class), 3);
        // This bundle jar holds no classes; LegacyLib must come from legacy.jar under its
        // Synthetic-Module folder.
        kernel.install(Kernel.bundle(new File(dir, "legacy.jar"), "Bundle-SymbolicName: legacy\n"
            + "Synthetic-Module: synthetic/demo\nModules-Classpath: legacy.jar\n"
            + "Export-Package: com.alipay.cloudengine.launcher.legacy"), 3);
        kernel.install(Kernel.bundle(new File(dir, "spring.jar"), "Bundle-SymbolicName: spring\n"
            + "Synthetic-Module: synthetic/synthetic-spring"), 3);
        kernel.install(Kernel.bundle(new File(dir, "ace.jar"), "Bundle-SymbolicName: ace\nProbe: ace\n"
            + "Ace-Module: true\napp_name: demo\nApplication-Location: /work/demo\n" + WEAVING
            + "Instrument-Package: com.alipay.cloudengine.launcher.probe\n" + PROBE,
            LoaderProbe.class, Woven.class, FakeDriver.class, libs), 5);
        kernel.install(Kernel.bundle(new File(dir, "plugin.jar"), "Bundle-SymbolicName: plugin\nProbe: plugin\n"
            + "Plugin-Module: true\nplugin_id: demo-plugin\nPlugin-Location: /work/plugin\n" + WEAVING + PROBE,
            LoaderProbe.class, Woven.class, libs), 5);
        // Loader-Class names a class no bundle contains, which produces the Loader-Class failure
        // message.
        kernel.install(Kernel.bundle(new File(dir, "badace.jar"), "Bundle-SymbolicName: badace\n"
            + "Ace-Module: true\nLoader-Class: com.alipay.cloudengine.launcher.weave.NoSuchTransformer\n" + PROBE, LoaderProbe.class), 5);
        // The consumer starts at level 6, after every other probe bundle, and imports the legacy
        // package so it can load LegacyLib across bundles.
        kernel.install(Kernel.bundle(new File(dir, "consumer.jar"), "Bundle-SymbolicName: consumer\n"
            + "Probe: consumer\n" + PROBE + ",com.alipay.cloudengine.launcher.legacy", LoaderProbe.class,
            Woven.class), 6);
        // Waiting for the consumer's hook line means startup has reached the last start level
        // before any test runs.
        kernel.start().awaitLine("PROBE consumer hook");
    }

    @AfterClass
    public static void stopKernel() {
        kernel.close();
    }

    /**
     * Lines are awaited one by one, each within awaitLine's one-minute limit; since every wait
     * scans all output from the start, the order of the arguments does not matter.
     */
    private static void expect(String... lines) throws Exception {
        for (String line : lines) {
            kernel.awaitLine(line);
        }
    }

    @Test
    public void eachBundleGetsTheLoaderItsManifestAsksFor() throws Exception {
        expect("PROBE consumer loader-of ace KernelAceClassLoader",
            "PROBE consumer loader-of plugin KernelPluginClassLoader",
            "PROBE consumer loader-of legacy KernelLegacyClassLoader",
            "PROBE consumer loader-of spring KernelLegacySpringClassLoader",
            "PROBE consumer loader-of ce-log KernelBundleClassLoader",
            "PROBE consumer loader KernelBundleClassLoader");
        // The console's cls command lists the loaders that define the class; the ace and plugin
        // bundles both hold Woven, so each loader must appear in the answer.
        kernel.assertAnswer("cls " + Woven.class.getName(), "KernelAceLoader:== ace");
        kernel.assertAnswer("cls " + Woven.class.getName(), "KernelPluginLoader:== plugin");
        kernel.assertAnswer("cls " + LegacyLib.class.getName(), ">> legacy_0.0.0\n");
    }

    @Test
    public void modulesClasspathServesClassesAndResources() throws Exception {
        expect("PROBE consumer legacy KernelLegacyClassLoader", "PROBE consumer legacy-resource true",
            "PROBE ace lib woven!!", "PROBE ace lib-resource true", "PROBE plugin lib woven!!",
            "PROBE plugin lib-resource true");
    }

    @Test
    public void loaderClassWeavesTheClassesAceAndPluginLoadersDefine() throws Exception {
        expect("PROBE ace woven woven!!", "PROBE plugin woven woven!!", "PROBE ace transformers 1",
            "PROBE ace transformers 2", "PROBE ace throw-away true", "PROBE ace throw-away-copy true");
    }

    @Test
    public void businessAndPluginLoadersReportAndGrowTheirClasspath() throws Exception {
        expect("PROBE ace app demo /work/demo", "PROBE plugin plugin demo-plugin /work/plugin",
            "PROBE listener paths for demo", "PROBE listener created KernelAceClassLoader",
            "PROBE ace listener-lib woven!!", "PROBE ace custom-lib woven!!", "PROBE plugin custom-lib woven!!");
    }

    @Test
    public void aceLoaderRecordsJdbcDriversButCannotCloseOnJava17() throws Exception {
        expect("PROBE ace drivers true",
            "PROBE ace close java.lang.IllegalStateException: java version is not corrent!!!!");
    }

    @Test
    public void springLoaderFallsBackToAnAceContextLoader() throws Exception {
        expect("PROBE ace spring-loader KernelLegacySpringClassLoader", "PROBE ace spring-fallback true",
            "PROBE ace spring-without-fallback " + Woven.class.getName());
    }

    @Test
    public void aPluggedDelegateHookAnswersWhatWiringCannot() throws Exception {
        expect("PROBE consumer hook " + Woven.class.getName());
    }

    @Test
    public void aFailingLoaderClassOrAMissingEntryIsReported() throws Exception {
        expect("Loader-Class in application MANIFEST.MF initialized failed!!!",
            "Modules-Classpath entry missing.jar is not in bundle");
    }

    @Test
    public void singleLoaderModeLoadsEveryBundleFromTheContextLoader() throws Exception {
        try (Kernel single = new Kernel()) {
            // A fresh kernel, closed at the end of the try, so the shared kernel keeps the default
            // configurators.
            File probe = Kernel.bundle(new File(single.dir, "single.jar"), "Bundle-SymbolicName: single\n"
                + "Probe: single\n" + PROBE.replace(",com.alipay.cloudengine.launcher.weave", ""), LoaderProbe.class, Woven.class);
            // The probe jar is also put on the kernel's class path, and the hook configurators are
            // swapped so the Eclipse one replaces the extensions and weaving ones; the probe's
            // classes are then expected to come from the system loader.
            single.install(probe, 5).classpath(probe)
                .property("osgi.hook.configurators.exclude", "com.alipay.cloudengine.extensions.hook.ExtensionsHookConfigurator,"
                    + "org.eclipse.osgi.internal.baseadaptor.weaving.WeavingHookConfigurator")
                .property("osgi.hook.configurators.include", "com.alipay.cloudengine.extensions.hook.EclipseExtensionsHookConfigurator")
                .start();
            single.awaitLine("PROBE single bundle-loader KernelSingleClassLoader");
            single.awaitLine("PROBE single defined-by-system-loader true");
        }
    }
}
