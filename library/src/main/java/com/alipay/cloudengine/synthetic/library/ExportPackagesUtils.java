/*
 * Scans the jar files directly inside a directory, collecting the package of every class entry and
 * the lines of the META-INF spring.schemas, spring.handlers and spring.tooling files. Results go
 * into a map keyed by ExportPackages and the three file names, each mapping to a set, so packages
 * and lines repeated across jars are kept once. findAllFileSet returns the whole map and
 * findExportPackages only the package set. Both build the map and hand it to internalFind for each
 * jar, which picks the scan for each key.
 */
package com.alipay.cloudengine.synthetic.library;

import com.alipay.cloudengine.util.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 从 jar 包中找到 packages
 *
 */
public class ExportPackagesUtils {

    /**
     * Names of the META-INF files merged across jars; each is also a key of the result map.
     */
    public static final String SPRING_SCHEMAS = "spring.schemas";
    public static final String SPRING_HANDLERS = "spring.handlers";
    public static final String SPRING_TOOLING = "spring.tooling";
    /**
     * Result-map key for the set of package names found from class entries.
     */
    public static final String EXPORTCLASS_KEY = "ExportPackages";

    /**
     * Only .jar files at the top level of the directory are read; subdirectories are not entered.
     * listFiles returns null when the path is not a readable directory, so the loop then throws
     * NullPointerException.
     */
    public static Map<String, Set<String>> findAllFileSet(File directory) throws IOException {
        Map<String, Set<String>> resultMap = new HashMap<String, Set<String>>();
        resultMap.put(EXPORTCLASS_KEY, new HashSet<String>());
        resultMap.put(SPRING_SCHEMAS, new HashSet<String>());
        resultMap.put(SPRING_HANDLERS, new HashSet<String>());
        resultMap.put(SPRING_TOOLING, new HashSet<String>());
        for (File file : directory.listFiles()) {
            if (file.getName().endsWith(".jar")) {
                internalFind(file, resultMap);
            }
        }
        return resultMap;
    }

    public static String[] findExportPackages(File directory) throws IOException {
        Map<String, Set<String>> resultMap = new HashMap<String, Set<String>>();
        resultMap.put(EXPORTCLASS_KEY, new HashSet<String>());
        resultMap.put(SPRING_SCHEMAS, new HashSet<String>());
        resultMap.put(SPRING_HANDLERS, new HashSet<String>());
        resultMap.put(SPRING_TOOLING, new HashSet<String>());
        for (File file : directory.listFiles()) {
            if (file.getName().endsWith(".jar")) {
                internalFind(file, resultMap);
            }
        }
        // The order of the returned array follows the HashSet, so it is unspecified.
        return resultMap.get(EXPORTCLASS_KEY).toArray(new String[resultMap.get(EXPORTCLASS_KEY).size()]);
    }

    /**
     * Scans one jar and prints the package names, then the handler, schema and tooling lines, each
     * group sorted and each value written with a leading space and a trailing comma.
     */
    public static void main(String[] args) throws IOException {
        File file = new File("D:\\ce\\cloudengine-4.0.3.0.dev\\lib\\org.springframework.aop-3.0.5.RELEASE.jar");
        Map<String, Set<String>> resultMap = new HashMap<String, Set<String>>();
        resultMap.put(EXPORTCLASS_KEY, new HashSet<String>());
        resultMap.put(SPRING_SCHEMAS, new HashSet<String>());
        resultMap.put(SPRING_HANDLERS, new HashSet<String>());
        resultMap.put(SPRING_TOOLING, new HashSet<String>());
        internalFind(file, resultMap);
        String[] list = resultMap.get(EXPORTCLASS_KEY).toArray(new String[resultMap.get(EXPORTCLASS_KEY).size()]);
        Arrays.sort(list);
        for (String ret : list) {
            System.out.println(" " + ret + ",");
        }
        list = resultMap.get(SPRING_HANDLERS).toArray(new String[resultMap.get(SPRING_HANDLERS).size()]);
        Arrays.sort(list);
        for (String ret : list) {
            System.out.println(" " + ret + ",");
        }
        list = resultMap.get(SPRING_SCHEMAS).toArray(new String[resultMap.get(SPRING_SCHEMAS).size()]);
        Arrays.sort(list);
        for (String ret : list) {
            System.out.println(" " + ret + ",");
        }
        list = resultMap.get(SPRING_TOOLING).toArray(new String[resultMap.get(SPRING_TOOLING).size()]);
        Arrays.sort(list);
        for (String ret : list) {
            System.out.println(" " + ret + ",");
        }

    }

    /**
     * Collects the package of each class entry of one jar into the given set, in the same way as
     * findClassFile.
     */
    private static void internalFind(File jarFile, Set<String> results) throws IOException {
        JarFile jar = new JarFile(jarFile);
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            final String name = entry.getName();
            if (name.endsWith(".class")) {
                final int index = name.lastIndexOf('/');
                if (index <= 0) {
                    continue;
                }
                final String path = name.substring(0, index);
                final String pkg = path.replaceAll("/", ".");
                if (!results.contains(pkg)) {
                    results.add(pkg);
                }
            }
        }
    }

    private static void internalFind(File jarFile, Map<String, Set<String>> resultMap) throws IOException {
        try (JarFile jar = new JarFile(jarFile)) {
            // The map's keys decide what is scanned: the ExportPackages key triggers the class
            // scan and every other key is treated as a META-INF file name.
            for (String fileName : resultMap.keySet()) {

                if (EXPORTCLASS_KEY.equals(fileName)) { // 过滤出所有的class文件
                    findClassFile(jar, resultMap.get(fileName));
                } else {
                    findAppenderFile(jar, fileName, resultMap);
                }

            }
        }
    }

    /**
     * A class entry's package is its path up to the last slash with slashes turned into dots, e.g.
     * org/a/B.class and org/a/B$C.class both give org.a. Entries with no slash, that is classes in
     * the default package, give index -1 and are skipped.
     */
    private static void findClassFile(JarFile jar, Set<String> results) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            final String name = entry.getName();
            if (name.endsWith(".class")) {
                final int index = name.lastIndexOf('/');
                if (index <= 0) {
                    continue;
                }
                final String path = name.substring(0, index);
                final String pkg = path.replaceAll("/", ".");
                if (!results.contains(pkg)) {
                    results.add(pkg);
                }
            }
        }
    }

    private static void findAppenderFile(JarFile jar, String fileName, Map<String, Set<String>> resultMap) throws IOException {
        // Looks for META-INF/<fileName> in the jar; a jar without it adds nothing. Every line read
        // is added to that key's set, so identical lines from several jars collapse into one.
        JarEntry entry = jar.getJarEntry("META-INF/" + fileName);
        if (entry != null) {
            InputStream is = jar.getInputStream(entry);
            List<String> contents = FileUtils.readLines(is);
            Set<String> set = resultMap.get(fileName);
            if (contents != null && !contents.isEmpty()) {
                for (String string : contents) {
                    set.add(string);
                }
            }

        }
    }

    /**
     * Derives package names from directory entries instead of class entries. Directories under
     * META-INF or OSGI-INF, names not starting with a letter, and names containing svn after the
     * first character are skipped.
     */
    protected static void internalFind0(File jarFile, Set<String> results) throws IOException {
        JarFile jar = new JarFile(jarFile);
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();

            if (entry.isDirectory()) {

                final String path = entry.getName();
                // 先过滤掉META-INF
                if (path.startsWith("META-INF") || path.startsWith("OSGI-INF")) {
                    continue;
                }
                // 默认包名第一个不是数字
                if (Character.isDigit(path.charAt(0))
                    // 字母开头
                    || !Character.isLetter(path.charAt(0))
                    // 没有svn
                    || path.indexOf("svn") > 0) {
                    continue;
                }

                final String replaced = path.replaceAll("/", ".");
                // Directory entries end with a slash, which becomes a trailing dot after the
                // replace; dropping the last character turns org/a/ into org.a.
                final String right = replaced.substring(0, replaced.length() - 1);

                results.add(right);
            }
        }

    }
}
