/*
 * Reads the class bytes as ISO-8859-1 text, where each byte maps to one char and back, and swaps
 * "unwoven" for the equally long "woven!!". It returns null, which leaves the class unchanged,
 * when the text is absent.
 */
package com.alipay.cloudengine.launcher.weave;

import java.lang.instrument.ClassFileTransformer;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;

/**
 * Test transformer: turns the string constant "unwoven" of a class into "woven!!".
 */
public class MarkTransformer implements ClassFileTransformer {

    public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                            ProtectionDomain domain, byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        return text.contains("unwoven") ? text.replace("unwoven", "woven!!").getBytes(
            StandardCharsets.ISO_8859_1) : null;
    }
}
