/*
 * Supplies TcclBundleLoader with the loader to install as thread context loader, namely the
 * KernelPluginClassLoader given to the setter; until the setter runs, getCurrentClassLoader
 * returns null, which the base class would install.
 */
package com.alipay.cloudengine.extensions.equinox;

import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.osgi.framework.BundleException;

public class KernelPluginLoader extends TcclBundleLoader {

    private KernelPluginClassLoader kernelPluginClassLoader;

    public KernelPluginLoader(ClassLoaderDelegate delegate) throws BundleException {
        super(delegate);
    }

    @Override
    protected ClassLoader getCurrentClassLoader() {
        return kernelPluginClassLoader;
    }

    @Override
    public String toString() {
        return "KernelPluginLoader:== " + super.toString();
    }

    public void setKernelPluginClassLoader(KernelPluginClassLoader kernelPluginClassLoader) {
        this.kernelPluginClassLoader = kernelPluginClassLoader;
    }

}
