/*
 * Contract for supplying the application name used by default.
 */
package com.alipay.cloudengine.kernel.console.command.provider;

public interface DefaultAppNameProvider {
	
	String getDefaultAppName();
	
}
