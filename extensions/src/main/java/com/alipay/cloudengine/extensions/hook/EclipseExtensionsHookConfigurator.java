/*
 * Registers the shared PluggableClassLoadingHook singleton with Equinox after giving it a
 * KernelSingleClassLoaderCreator, and adds no class loader delegate hook.
 */
package com.alipay.cloudengine.extensions.hook;

import org.eclipse.osgi.baseadaptor.HookConfigurator;
import org.eclipse.osgi.baseadaptor.HookRegistry;

public class EclipseExtensionsHookConfigurator implements HookConfigurator {

    @Override
    public void addHooks(HookRegistry hookRegistry) {
        // The creator is set before the hook is registered, on the same singleton that
        // ExtensionsHookConfigurator also configures.
        PluggableClassLoadingHook.getInstance().setClassLoaderCreator(
            new KernelSingleClassLoaderCreator());

        hookRegistry.addClassLoadingHook(PluggableClassLoadingHook.getInstance());
    }
}
