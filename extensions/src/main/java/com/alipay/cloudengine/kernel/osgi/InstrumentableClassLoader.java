package com.alipay.cloudengine.kernel.osgi;

import java.lang.instrument.ClassFileTransformer;

/**
 * A class loader that passes the classes it defines through ClassFileTransformers (load-time
 * weaving).
 */
public interface InstrumentableClassLoader {

    void addClassFileTransformer(ClassFileTransformer transformer);

    boolean isInstrumented();

    /**
     * The number of transformers added so far; each add raises it by one.
     */
    int getClassFileTransformerCount();

    /**
     * A loader for trial loads: the instrumented classes it loads are not those of this loader.
     */
    ClassLoader createThrowAway();
}
