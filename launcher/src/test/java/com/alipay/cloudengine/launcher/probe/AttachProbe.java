/*
 * On start, looks up the InstrumentAttachService and prints Woven's mark at four points, in order:
 * before retransforming, after retransforming it with MarkTransformer, after restore, and after
 * detach. Any exception ends the sequence with a single failed line.
 */
package com.alipay.cloudengine.launcher.probe;

import com.alipay.cloudengine.instrument.attach.ClassNameFilter;
import com.alipay.cloudengine.instrument.attach.InstrumentAttachService;
import com.alipay.cloudengine.instrument.attach.InstrumentRetransformer;
import com.alipay.cloudengine.launcher.weave.MarkTransformer;

import java.lang.instrument.ClassFileTransformer;
import java.util.Collections;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Test bundle: a caller of the InstrumentAttachService, which changes Woven while it runs and
 * changes it back.
 */
public class AttachProbe implements BundleActivator, ClassNameFilter {

    public void start(BundleContext context) {
        InstrumentAttachService service = (InstrumentAttachService) context.getService(context
            .getServiceReference(InstrumentAttachService.class.getName()));
        try {
            print("before " + Woven.mark());
            InstrumentRetransformer retransformer = service.attach();
            // This object is passed as the ClassNameFilter; its filter method below accepts only
            // Woven's exact class name.
            retransformer.retransform(this, Collections.<ClassFileTransformer> singletonList(new MarkTransformer()));
            print("retransformed " + Woven.mark());
            retransformer.restore();
            print("restored " + Woven.mark());
            retransformer.detach();
            print("detached");
        } catch (Exception e) {
            print("failed " + e);
        }
    }

    public boolean filter(String name) {
        return Woven.class.getName().equals(name);
    }

    private static void print(String text) {
        // Every line carries the "PROBE attach" prefix, which the console output is searched for.
        System.out.println("PROBE attach " + text);
    }

    public void stop(BundleContext context) {
    }
}
