/*
 * Unchecked exception for class loader setup failures. KernelAceClassLoader throws it when its
 * Loader-Class transformer cannot be loaded or created, which aborts that loader's constructor.
 */
package com.alipay.cloudengine.extensions.equinox;

public class KernelClassLoaderException extends RuntimeException {
	
	private static final long serialVersionUID = -2615790102302563284L;

	public KernelClassLoaderException() {
		super();
	}

	public KernelClassLoaderException(String message, Throwable cause) {
		super(message, cause);
	}

	public KernelClassLoaderException(String message) {
		super(message);
	}

	public KernelClassLoaderException(Throwable cause) {
		super(cause);
	}

}
