/*
 * BundleLoader wrapper that forwards everything through BasicBundleLoader and only changes
 * toString, adding the "KernelSyntheticLoader:== " prefix.
 */
package com.alipay.cloudengine.extensions.equinox;

import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.osgi.framework.BundleException;

public class KernelLegacyLoader extends BasicBundleLoader {
	
	public KernelLegacyLoader(ClassLoaderDelegate delegate) throws BundleException {
		super(delegate);
	}
	
	@Override
	public String toString() {
		return "KernelSyntheticLoader:== " + super.toString();
	}
	
}
