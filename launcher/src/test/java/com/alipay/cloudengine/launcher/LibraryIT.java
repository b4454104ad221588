/*
 * Builds a synthetic library directory under the kernel home holding a legacy jar and a nested lib
 * jar. LegacyContextBundleCreator turns it into a bundle under an allow chain, and that bundle is
 * installed beside a consumer bundle running LoaderProbe in consumer mode. The probe's PROBE lines
 * and the console answers then show the demo bundle's loader kind, that LegacyLib and its resource
 * reach the consumer, and which bundle serves LibClass.
 */
package com.alipay.cloudengine.launcher;

import com.alipay.cloudengine.launcher.legacy.LegacyLib;
import com.alipay.cloudengine.launcher.lib.LibClass;
import com.alipay.cloudengine.launcher.probe.LoaderProbe;
import com.alipay.cloudengine.launcher.probe.Woven;
import com.alipay.cloudengine.synthetic.library.internal.DefaultExportPackagesStrategyFactory;
import com.alipay.cloudengine.synthetic.library.internal.LegacyContextBundleCreator;

import java.io.File;
import java.util.Properties;

import org.junit.Test;
import org.osgi.framework.Version;

/**
 * A synthetic library bundle made from <kernel home>/synthetic/demo, in the kernel the launcher
 * starts.
 */
public class LibraryIT {

    @Test
    public void theCreatedBundleServesTheLibrarysExportedPackagesToOtherBundles() throws Exception {
        try (Kernel kernel = new Kernel()) {
            File library = new File(kernel.home, "synthetic/demo");
            // lib.jar goes in a subdirectory, and the cls answer below shows the created bundle
            // still serves its classes.
            new File(library, "sub").mkdirs();
            Kernel.bundle(new File(library, "legacy.jar"), "", LegacyLib.class,
                "com/alipay/cloudengine/launcher/legacy/legacy.txt");
            Kernel.bundle(new File(library, "sub/lib.jar"), "", LibClass.class);
            Properties chain = new Properties();
            chain.setProperty("Filter-Export-Chain", "allow");
            // A ".*" pattern exports the prefix and every package under it, so both the legacy and
            // lib test packages qualify.
            chain.setProperty("Allow-Export-Patten", "com.alipay.cloudengine.launcher.*");
            Properties headers = new Properties();
            headers.setProperty("Import-Package", "org.osgi.framework");
            File bundle = new LegacyContextBundleCreator(new DefaultExportPackagesStrategyFactory().create(chain),
                headers).create(kernel.dir.getPath(), library.getPath(), new Version("1.0.0"), "demo", null);
            kernel.install(bundle, 4);
            // The consumer takes ClassLoaderIT's PROBE header text without its weave package
            // import, and adds an import of the legacy package the demo bundle exports.
            kernel.install(Kernel.bundle(new File(kernel.dir, "consumer.jar"), "Bundle-SymbolicName: consumer\n"
                + "Probe: consumer\n" + ClassLoaderIT.PROBE.replace(",com.alipay.cloudengine.launcher.weave", "")
                + ",com.alipay.cloudengine.launcher.legacy", LoaderProbe.class, Woven.class), 5);
            kernel.start();
            kernel.awaitLine("PROBE consumer loader-of ce-kernel-demo KernelLegacyClassLoader");
            kernel.awaitLine("PROBE consumer legacy KernelLegacyClassLoader");
            kernel.awaitLine("PROBE consumer legacy-resource true");
            kernel.assertAnswer("cls " + LibClass.class.getName(), ">> ce-kernel-demo_1.0.0");
            kernel.assertAnswer("ls", "com.alipay.cloudengine.synthetic.library.ExportPackagesStrategyFactory");
        }
    }
}
