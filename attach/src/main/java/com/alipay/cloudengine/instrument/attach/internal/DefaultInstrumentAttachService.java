/*
 * Finds a running JVM whose display name contains the launcher marker and attaches to it. It then
 * loads an agent jar whose path is built from two bundle properties. Next it fetches an
 * Instrumentation by reflection from the agent class, loaded through the system class loader.
 * Finally it wraps that Instrumentation and the attachment in a retransformer. Activator.start
 * must have run first, since both properties are read from its static context.
 */
package com.alipay.cloudengine.instrument.attach.internal;

import com.alipay.cloudengine.instrument.attach.Activator;
import com.alipay.cloudengine.instrument.attach.InstrumentAttachService;
import com.alipay.cloudengine.instrument.attach.InstrumentRetransformer;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;

import org.springframework.util.StringUtils;

/**
 * 默认Instrument Attach实现
 * 
 *
 */
public class DefaultInstrumentAttachService implements InstrumentAttachService {
    private static final String CELAUNCHER = "CELauncher";
    private static final String AGENT = "instrument.agent.bundle";
    private static final String KERNEL_HOME = "com.alipay.cloudengine.kernel.home";
    private static final String AGENT_CLASS = "com.alipay.cloudengine.instrument.agent.LoadedAgent";
    private static final String AGENT_METHOD = "getInstrumentation";

    @Override
    public InstrumentRetransformer attach() throws Exception {
        // Attach到Launcher VM
        VirtualMachineDescriptor target = null;
        // Takes the first match in list order; with no match, target stays null and the check
        // below throws.
        for (VirtualMachineDescriptor desc : VirtualMachine.list()) {
            if (desc.displayName().indexOf(CELAUNCHER) > -1) {
                target = desc;
                break;
            }
        }

        if (target == null) {
            throw new AgentInitializationException("没有找到" + CELAUNCHER + "!!!");
        }

        // This attachment is handed to the retransformer and is released only by its detach, or
        // here when no retransformer is made.
        VirtualMachine vm = VirtualMachine.attach(target);
        try {
            // 加载agent Jar
            String agentJar = Activator.ctx.getProperty(AGENT);
            // An unset or blank agent property is rejected before loadAgent is called, and the
            // catch below still detaches.
            if (StringUtils.hasText(agentJar)) {
                String home = Activator.ctx.getProperty(KERNEL_HOME);
                // The path is home, then server, then the jar name; for example, home h and jar
                // a.jar give h/server/a.jar with a slash separator.
                String agentpath = home + File.separator + "server" + File.separator + agentJar;
                vm.loadAgent(agentpath);
            } else {
                throw new AgentInitializationException("agent路径为空!!!");
            }

            // 获取Instrumentation
            Thread.sleep(1000);
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            // The agent class must be visible to the system class loader, not only to this
            // bundle's loader.
            Class<?> clazz = loader.loadClass(AGENT_CLASS);
            Method method = clazz.getDeclaredMethod(AGENT_METHOD);
            // invoke(null) works only if the agent method is static and takes no arguments; its
            // result is cast to Instrumentation.
            Instrumentation instrumentation = (Instrumentation) method.invoke(null);

            return new DefaultInstrumentRetransformer(instrumentation, vm);
        } catch (Exception e) {
            vm.detach();
            // Rethrows the original exception unchanged after detaching.
            throw e;
        }
    }

}
