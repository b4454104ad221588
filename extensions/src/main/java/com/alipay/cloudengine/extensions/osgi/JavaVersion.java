/*
 * Maps the java.version system property to one of four constants by its release prefix. For
 * example, 1.8.0_292 matches the "1.8." prefix and returns JAVA_VERSION_1_8, which is 8.
 */
package com.alipay.cloudengine.extensions.osgi;

public class JavaVersion {

    /**
     * The constants are distinct powers of two, not sequential numbers.
     */
    public static final int JAVA_VERSION_1_5 = 1;
    public static final int JAVA_VERSION_1_6 = 2;
    public static final int JAVA_VERSION_1_7 = 4;
    public static final int JAVA_VERSION_1_8 = 8;

    public static int getJavaVersion() {
        //java版本号
        String javaVersion = System.getProperty("java.version");

        // A missing property ends the JVM with status -1 instead of throwing.
        if (javaVersion == null) {
            System.out.println("no java.version property found.");
            System.exit(-1);
        }

        if (javaVersion.startsWith("1.5.")) {
            return JAVA_VERSION_1_5;
        } else if (javaVersion.startsWith("1.6.")) {
            return JAVA_VERSION_1_6;
        } else if (javaVersion.startsWith("1.7.")) {
            return JAVA_VERSION_1_7;
        } else if (javaVersion.startsWith("1.8.")) {
            return JAVA_VERSION_1_8;
        }

        // Any other value, such as 11.0.2 or 1.4.2, lands here.
        throw new IllegalStateException("java version is not corrent!!!!");
    }
}
