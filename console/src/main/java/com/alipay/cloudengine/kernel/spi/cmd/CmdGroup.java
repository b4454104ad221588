package com.alipay.cloudengine.kernel.spi.cmd;

/**
 * The group a console command belongs to.
 */
public enum CmdGroup {
    /**
     * common is the group a CmdDescriptrion gets by default.
     */
    common, osgi
}
