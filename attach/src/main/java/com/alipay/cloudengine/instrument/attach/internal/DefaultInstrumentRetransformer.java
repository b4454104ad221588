/*
 * Applies a list of class file transformers to already loaded classes chosen by a name filter, and
 * can undo them later. retransform records the matched classes and the transformers in fields.
 * restore removes those transformers and retransforms the same classes, so they are rebuilt
 * without them. detach ends the VM attachment. restore reads both fields, so it needs a prior
 * retransform.
 */
package com.alipay.cloudengine.instrument.attach.internal;

import com.alipay.cloudengine.instrument.attach.ClassNameFilter;
import com.alipay.cloudengine.instrument.attach.InstrumentRetransformer;
import com.sun.tools.attach.VirtualMachine;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.List;

/**
 * 默认插桩和取消插桩
 * 
 *
 */
public class DefaultInstrumentRetransformer implements InstrumentRetransformer {

    private List<ClassFileTransformer> transformers;

    /**
     * Classes matched by the last retransform call; restore reuses them and then sets this to
     * null.
     */
    private List<Class<?>> classes;

    private Instrumentation instrumentation;

    private VirtualMachine vm;

    public DefaultInstrumentRetransformer(Instrumentation instrumentation,
                                          VirtualMachine vm) {
        this.instrumentation = instrumentation;
        this.vm = vm;
    }

    @Override
    public void retransform(ClassNameFilter filter,
                            List<ClassFileTransformer> transformers)
                                                                    throws UnmodifiableClassException {
        // VM是否支持事后转换
        if (!instrumentation.isRetransformClassesSupported()) {
            // Fails before any class is scanned or any transformer is registered.
            throw new UnsupportedOperationException("\u8930\u64b3\u58a0\u9428\u51e7VM\u6d93\u5d86\u656e\u93b8\u4e37etransform!!!");
        }

        // Found classes
        classes = new ArrayList<Class<?>>();
        // Only classes already loaded at this moment are candidates, and each name is passed to
        // the filter once.
        for (Class<?> clazz : instrumentation.getAllLoadedClasses()) {
            // 过滤类
            if (filter.filter(clazz.getName())) {
                classes.add(clazz);
            }
        }

        // transform
        this.transformers = transformers;
        for (ClassFileTransformer transformer : transformers) {
            // The true flag marks each transformer as able to retransform; without it,
            // retransformClasses would not pass these classes through it.
            instrumentation.addTransformer(transformer, true);
        }
        // 事后转换类
        instrumentation.retransformClasses(classes.toArray(new Class<?>[classes.size()]));
    }

    @Override
    public void restore() throws UnmodifiableClassException {
        for (ClassFileTransformer transformer : transformers) {
            instrumentation.removeTransformer(transformer);
        }
        // 事后转换类
        instrumentation.retransformClasses(classes.toArray(new Class<?>[classes.size()]));
        // Clearing classes means another restore needs a fresh retransform first.
        classes = null;
    }

    @Override
    public void detach() throws IOException {
        vm.detach();
        vm = null;
        // Clearing instrumentation too means retransform and restore cannot be used after detach.
        instrumentation = null;
    }
}
