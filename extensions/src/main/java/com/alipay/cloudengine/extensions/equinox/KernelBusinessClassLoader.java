/*
 * Contract for class loaders that belong to one application: its name, working area and added
 * classpath entries. APP_NAME is the manifest header that KernelAceClassLoader reads for the name.
 */
package com.alipay.cloudengine.extensions.equinox;

import java.net.MalformedURLException;
import java.net.URL;

public interface KernelBusinessClassLoader {
	
	public static final String APP_NAME = "app_name";
	
	boolean isBusinessSystem();
	
	String getBusinessName();
	
	String getApplicationWorkingArea();
	
	void addCustomClasspath(String path) throws MalformedURLException;
	
	void addCustomClasspath(URL path);
	
	void removeCustomClasspath(String path) throws MalformedURLException;
	
	void removeCustomClasspath(URL path);

}
