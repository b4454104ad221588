/*
 * Bundle loader for application bundles that extends TcclBundleLoader. Its getCurrentClassLoader
 * returns whatever KernelAceClassLoader was last passed to setKernelAceClassLoader, and null until
 * that setter is called.
 */
package com.alipay.cloudengine.extensions.equinox;

import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.osgi.framework.BundleException;

public class KernelAceLoader extends TcclBundleLoader {
	
	private KernelAceClassLoader kernelAceClassLoader;
	
	public KernelAceLoader(ClassLoaderDelegate delegate) throws BundleException {
		super(delegate);
	}
	
	@Override
	protected ClassLoader getCurrentClassLoader() {
		return this.kernelAceClassLoader;
	}
	
	@Override
	public String toString() {
		return "KernelAceLoader:== " + super.toString();
	}

	public void setKernelAceClassLoader(KernelAceClassLoader kernelAceClassLoader) {
		this.kernelAceClassLoader = kernelAceClassLoader;
	}

}
