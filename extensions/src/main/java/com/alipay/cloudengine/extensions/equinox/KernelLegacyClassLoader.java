/*
 * Class loader whose classpath comes from manifest entries placed under a directory below the
 * kernel home. buildClasspath replaces the inherited ucp with one built from those entries. The
 * static block applies the same reflective parallel-capable registration as the other kernel
 * loaders, and isParallelCapable reports its result.
 */
package com.alipay.cloudengine.extensions.equinox;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.osgi.framework.BundleException;

import sun.misc.URLClassPath;

public class KernelLegacyClassLoader extends KernelClasspathClassLoader {

	public static final String BUNDLE_SYNTHETIC_DEFINED_CLASSPATH = "Synthetic-Module";
	public static final String SYNTHETIC_SPRING = "synthetic/synthetic-spring";
	public static final String SYNTHETIC_LIBRARY = "synthetic/synthetic-library";
	
	private static final String KERNEL_HOME = "com.alipay.cloudengine.kernel.home";
	
	private static final boolean PARALLEL_CAPABLE;
	
	static {
		boolean parallelCapable;
		try {
			Method parallelCapableMethod 
				= ClassLoader.class.getDeclaredMethod("registerAsParallelCapable", (Class<?>[])null);
			parallelCapableMethod.setAccessible(true);
			parallelCapable = (Boolean)parallelCapableMethod.invoke(null, (Object[])null);
		} catch (Throwable e) {
			parallelCapable = false;
		} 
		if(parallelCapable)
			System.out.println("KernelLegacyClassLoader register as parallel success.");
		else
			System.out.println("KernelLegacyClassLoader do not register as parallel.");
		PARALLEL_CAPABLE = parallelCapable;
	}
	
	public KernelLegacyClassLoader(ClassLoader parent, ClassLoaderDelegate delegate,
			ProtectionDomain domain, BaseData bundledata, String[] classpath) {
		super(parent, delegate, domain, bundledata, classpath);
	}

	/**
	 * Example: kernel home "/opt/k", Synthetic-Module "synthetic" and a tag value "a.jar,lib" give
	 * "/opt/k/synthetic/a.jar" and "/opt/k/synthetic/lib". Entries are split but not trimmed, so a
	 * space after a comma stays in the path. The method returns false and leaves ucp unchanged
	 * when the tag is empty, absent or unreadable.
	 */
	@Override
	protected boolean buildClasspath(BaseData bundledata, String manifestTag) {
		// Uses the bundle's own context when the inherited bundleContext is still null.
		if(bundleContext == null)
			bundleContext = bundledata.getBundle().getBundleContext();
		String home = bundleContext.getProperty(KERNEL_HOME);
		String rootDir = null;
		try {
			rootDir = (String) bundledata.getManifest().get(BUNDLE_SYNTHETIC_DEFINED_CLASSPATH);
		} catch (BundleException e) {
			rootDir = "synthetic";
			System.err.println("BundleException, bundleData.getManifest(), synthetic dir = " + rootDir);
		}
		String root = home + File.separator + rootDir;
		
		String value = null;
		try {
			value = (String) bundledata.getManifest().get(manifestTag);
			if(value == null || value.equals(""))
				return false;
		} catch (BundleException e) {
			return false;
		}
		String[] classpath = value.split(",");
		// A fresh URLClassPath, so only the entries built here are searched.
		ucp = new URLClassPath(new URL[0]);
		for(String cp: classpath){
			try {
				File file = new File(root + File.separator + cp);
				ucp.addURL(file.toURI().toURL());
			} catch (Exception e) {
				System.err.println("MalformedURLException, the classpath " + cp + " is not a correct URL format!");  
			}
		}
		return true;
	}

	@Override
	public boolean isParallelCapable() {
		return PARALLEL_CAPABLE;
	}
	
}
