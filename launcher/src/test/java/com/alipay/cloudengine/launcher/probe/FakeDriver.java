package com.alipay.cloudengine.launcher.probe;

/** Test class: a JDBC driver type, for the Ace loader to record. */
public abstract class FakeDriver implements java.sql.Driver {
}
