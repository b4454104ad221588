/*
 * Legacy loader that falls back to the thread context class loader when its own class or resource
 * lookup fails. The fallback is used only when that loader's exact class is KernelAceClassLoader
 * or KernelPluginClassLoader, so subclasses of those do not qualify. It repeats the reflective
 * parallel-capable registration for this class.
 */
package com.alipay.cloudengine.extensions.equinox;

import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;

public class KernelLegacySpringClassLoader extends KernelLegacyClassLoader {
	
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
			System.out.println("KernelLegacySpringClassLoader register as parallel success.");
		else
			System.out.println("KernelLegacySpringClassLoader do not register as parallel.");
		PARALLEL_CAPABLE = parallelCapable;
	}
	
	public KernelLegacySpringClassLoader(ClassLoader parent,
			ClassLoaderDelegate delegate, ProtectionDomain domain,
			BaseData bundledata, String[] classpath) {
		super(parent, delegate, domain, bundledata, classpath);
	}
	
	/**
	 * The fallback calls the public loadClass(name), so the resolve flag is not passed on. If the
	 * fallback also fails, its exception propagates instead of the original one; with any other
	 * context loader, the original exception is rethrown.
	 */
	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		try{
			return super.loadClass(name, resolve);
		}catch(ClassNotFoundException e){
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			if(classLoader != null && 
					(classLoader.getClass() == KernelAceClassLoader.class || 
					 classLoader.getClass() == KernelPluginClassLoader.class)){
				return classLoader.loadClass(name);
			}
			throw e;
		}
	}
	
	 /**
	  * Overrides ClassLoader.getResource. It returns null when neither this loader nor a
	  * qualifying context loader finds the name.
	  */
	 public URL getResource(String name) {
		 URL result = super.getResource(name);
		 if (result != null)
			 return result;
	     ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
	     if(classLoader != null && 
	    		 (classLoader.getClass() == KernelAceClassLoader.class || 
		 		  classLoader.getClass() == KernelPluginClassLoader.class)){
	    	 return classLoader.getResource(name);
	     }
		 return null;
	 }
	 
	@Override
	public boolean isParallelCapable() {
		return PARALLEL_CAPABLE;
	}

}
