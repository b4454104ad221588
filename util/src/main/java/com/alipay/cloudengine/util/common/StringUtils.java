package com.alipay.cloudengine.util.common;

public final class StringUtils {

    private StringUtils() {
    }

    /** True when the string holds a character that is not white space. */
    public static boolean hasText(String str) {
        // trim strips only chars up to U+0020, and null gives false.
        return str != null && str.trim().length() > 0;
    }
}
