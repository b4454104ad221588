/*
 * Configures Equinox with the manifest-driven KernelClassLoaderCreator, then registers both the
 * PluggableClassLoadingHook and PluggableDelegatingClassLoaderDelegateHook singletons.
 */
package com.alipay.cloudengine.extensions.hook;

import org.eclipse.osgi.baseadaptor.HookConfigurator;
import org.eclipse.osgi.baseadaptor.HookRegistry;

public class ExtensionsHookConfigurator implements HookConfigurator {

    @Override
    public void addHooks(HookRegistry hookRegistry) {
        // The creator must be in place on the singleton before that singleton is handed to the
        // registry.
        PluggableClassLoadingHook.getInstance().setClassLoaderCreator(new KernelClassLoaderCreator());

        hookRegistry.addClassLoadingHook(PluggableClassLoadingHook.getInstance());

        hookRegistry.addClassLoaderDelegateHook(PluggableDelegatingClassLoaderDelegateHook.getInstance());
    }
}
