package com.alipay.cloudengine.instrument.attach;

/**
 * Instrument Attach服务
 * 
 *
 */
public interface InstrumentAttachService {

    /**
     * 安装Instrument
     */
    InstrumentRetransformer attach() throws Exception;

}
