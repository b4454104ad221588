package com.alipay.cloudengine.launcher.legacy;

/** Test class of a jar under <kernel home>/synthetic/demo, exported by a legacy bundle. */
public class LegacyLib {
}
