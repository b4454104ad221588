package com.alipay.cloudengine.instrument.attach;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.UnmodifiableClassException;
import java.util.List;

/**
 * Used in order: retransform, then restore to drop those transformers and retransform the same
 * classes, then detach to release the VM attachment.
 */
public interface InstrumentRetransformer {
    
    /**
     * 插桩
     * 
     * @param filter 需要插桩的类过滤器
     * @param transformers {@link ClassFileTransformer}列表
     * @throws UnmodifiableClassException ex
     */
    void retransform(ClassNameFilter filter, List<ClassFileTransformer> transformers) throws UnmodifiableClassException;
    
    /**
     * 取消插桩
     * 
     * @throws UnmodifiableClassException ex
     */
    void restore() throws UnmodifiableClassException;
    
    /**
     * 卸载Instrument
     * 
     * @throws IOException ex
     */
    void detach() throws IOException;
}
