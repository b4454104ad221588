package com.alipay.cloudengine.launcher;

import java.io.File;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts the kernel: Equinox on the kernel home given as the argument (configuration/config.ini
 * there says what it runs), until the framework stops.
 */
public class CELauncher {

    public static void main(String[] args) throws Exception {
        // Canonical, so a relative home, including the default, is stored as an absolute path.
        File home = new File(args.length > 0 ? args[0] : ".").getCanonicalFile();
        System.setProperty("com.alipay.cloudengine.kernel.home", home.getPath());
        System.setProperty("osgi.install.area", home.toURI().toString());
        System.setProperty("osgi.configuration.area", new File(home, "configuration").toURI().toString());
        // Returns once the framework runs; the loop keeps main alive until it stops.
        EclipseStarter.startup(new String[0], null);
        while (EclipseStarter.isRunning()) {
            Thread.sleep(500);
        }
    }
}
