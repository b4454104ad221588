/*
 * Contract for a single notification action, triggered by calling service().
 */
package com.alipay.cloudengine.kernel.notifier;

/**
 * 提醒服务接口
 */
public interface NotifierService {

    void service();
}
