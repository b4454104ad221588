/*
 * Runs the attach service end to end: a probe bundle started in a launched kernel calls it and
 * prints PROBE lines, which the tests read back, and one test calls the service directly in the
 * test VM.
 */
package com.alipay.cloudengine.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alipay.cloudengine.instrument.attach.internal.DefaultInstrumentAttachService;
import com.alipay.cloudengine.launcher.probe.AttachProbe;
import com.alipay.cloudengine.launcher.probe.Woven;
import com.alipay.cloudengine.launcher.weave.MarkTransformer;
import com.sun.tools.attach.AgentInitializationException;

import java.io.File;

import org.junit.Test;

/**
 * The instrument attach service for a caller bundle in the kernel the launcher starts.
 */
public class AttachIT {

    private static Kernel kernelWithCaller() throws Exception {
        Kernel kernel = new Kernel();
        // The probe bundle starts at level 5 and carries its activator, the class it retransforms
        // and the transformer; Import-Package must name the attach service package or the
        // activator cannot see that package.
        kernel.install(Kernel.bundle(new File(kernel.dir, "attach-probe.jar"), "Bundle-SymbolicName: attach.probe\n"
            + "Bundle-Activator: " + AttachProbe.class.getName() + "\n"
            + "Import-Package: org.osgi.framework,com.alipay.cloudengine.instrument.attach",
            AttachProbe.class, Woven.class, MarkTransformer.class), 5);
        return kernel;
    }

    @Test
    public void aCallerAttachesRetransformsRestoresAndDetaches() throws Exception {
        try (Kernel kernel = kernelWithCaller()) {
            kernel.start();
            // awaitLine scans all output from the start on each call, so these checks match each
            // line's full text but not the order in which the lines appeared.
            assertEquals("PROBE attach before unwoven", kernel.awaitLine("PROBE attach before"));
            assertEquals("PROBE attach retransformed woven!!", kernel.awaitLine("PROBE attach retransformed"));
            assertEquals("PROBE attach restored unwoven", kernel.awaitLine("PROBE attach restored"));
            kernel.awaitLine("PROBE attach detached");
        }
    }

    @Test
    public void anEmptyAgentBundlePropertyFailsTheAttach() throws Exception {
        try (Kernel kernel = kernelWithCaller()) {
            kernel.property("instrument.agent.bundle", "").start();
            assertEquals("PROBE attach failed com.sun.tools.attach.AgentInitializationException: agent路径为空!!!",
                kernel.awaitLine("PROBE attach failed"));
        }
    }

    @Test
    public void withoutACELauncherVmTheAttachFails() throws Exception {
        try {
            // The test VM is not started through CELauncher, so the service must refuse with
            // exactly this message.
            new DefaultInstrumentAttachService().attach();
            fail("attached");
        } catch (AgentInitializationException e) {
            assertEquals("没有找到CELauncher!!!", e.getMessage());
        }
    }
}
