package com.alipay.cloudengine.kernel.spi.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * What "help <cmd>" prints for a command method: its description and its arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CmdDescriptrion {
    String des();

    /**
     * bnf defaults to empty and group to common, so only des is required.
     */
    String bnf() default "";

    CmdGroup group() default CmdGroup.common;
}
