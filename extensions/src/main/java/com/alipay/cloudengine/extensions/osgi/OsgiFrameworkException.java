/*
 * Unchecked exception type whose four constructors each pass their message and cause arguments
 * straight to RuntimeException.
 */
package com.alipay.cloudengine.extensions.osgi;

public class OsgiFrameworkException extends RuntimeException {

    private static final long serialVersionUID = -2615790102302563284L;

    public OsgiFrameworkException() {
        super();
    }

    public OsgiFrameworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public OsgiFrameworkException(String message) {
        super(message);
    }

    public OsgiFrameworkException(Throwable cause) {
        super(cause);
    }
}
