package com.alipay.cloudengine.instrument.attach;

/**
 * 需要插桩或取消插桩的类过滤器
 * 
 *
 */
public interface ClassNameFilter {
    
    /**
     * 类过滤
     * 
     * @param name 类名
     * @return 如果需要插桩或取消插桩，则返回true，否则返回false
     */
    boolean filter(String name);
}
