/*
 * Wraps an Equinox ClassLoaderDelegate, which must be a BundleLoader, and forwards every
 * ClassLoaderDelegate operation to it unchanged: class, library and resource lookup, resource
 * listing, lazy-trigger handling and toString. Subclasses such as KernelLegacyLoader reuse this
 * forwarding and change only toString.
 */
package com.alipay.cloudengine.extensions.equinox;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;

import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.eclipse.osgi.internal.loader.BundleLoader;
import org.osgi.framework.BundleException;

/**
 * ClassLoaderDelegate that forwards every call to an Equinox BundleLoader.
 */
public class BasicBundleLoader implements ClassLoaderDelegate {

	/**
	 * The one target of every forwarded call, set once by the constructor.
	 */
	private BundleLoader delegate;
	
	/**
	 * The cast fails with a ClassCastException when the given delegate is not a BundleLoader, so
	 * only Equinox bundle loaders can be wrapped.
	 */
	public BasicBundleLoader(ClassLoaderDelegate delegate) throws BundleException {
		this.delegate = (BundleLoader)delegate;
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		return delegate.findClass(name);
	}

	@Override
	public String findLibrary(String name) {
		return delegate.findLibrary(name);
	}

	@Override
	public URL findResource(String name) {
		return delegate.findResource(name);
	}

	@Override
	public Enumeration<URL> findResources(String name) throws IOException {
		return delegate.findResources(name);
	}

	@Override
	public boolean isLazyTriggerSet() {
		return delegate.isLazyTriggerSet();
	}

	@Override
	public Collection<String> listResources(String path, String filePattern, int options) {
		return delegate.listResources(path, filePattern, options);
	}

	@Override
	public void setLazyTrigger() throws BundleException {
		delegate.setLazyTrigger();
	}

	@Override
	public String toString() {
		return delegate.toString();
	}
	
}
