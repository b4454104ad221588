/*
 * Checks that scanning a library directory of jars finds the packages and Spring handler and
 * schema files they hold, and that the bundle creator turns that directory into a bundle directory
 * with a manifest and merged Spring files. Before each test a fixture of jars is built under a
 * temporary folder through the jar helper. Each test then reads the results back, manifests
 * through java.util.jar.Manifest, and compares them as sorted sets so order does not matter.
 */
package com.alipay.cloudengine.synthetic.library.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alipay.cloudengine.synthetic.library.ExportPackagesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Version;

public class LegacyContextBundleCreatorTest {

    /**
     * JUnit makes a fresh temporary folder for each test and deletes it afterwards, so the fixture
     * and work folders never carry over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File           library;

    /** A jar whose entries are named by the arguments; "name=text" gives the entry that text. */
    private void jar(String path, String... entries) throws IOException {
        File file = new File(library, path);
        file.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                // The limit of 2 keeps any further "=" in the text, so
                // "META-INF/spring.handlers=h1\nh0" gives the entry META-INF/spring.handlers with
                // text "h1\nh0"; an argument without "=" gives an empty entry.
                String[] parts = entry.split("=", 2);
                out.putNextEntry(new JarEntry(parts[0]));
                out.write(parts.length > 1 ? parts[1].getBytes(StandardCharsets.UTF_8) : new byte[0]);
            }
        }
    }

    @Before
    public void library() throws IOException {
        // The last two path parts, synthetic/demo, are what the second test expects back as the
        // Synthetic-Module header.
        library = temp.newFolder("synthetic", "demo");
        // The "h0" line is in both a.jar and b.jar so the merged handlers must hold it once;
        // Root.class, in the default package, must not show up as a package.
        jar("a.jar", "com/x/A.class", "com/x/y/B.class", "Root.class", "META-INF/spring.handlers=h1\nh0");
        jar("b.jar", "com/x/C.class", "org/z/D.class", "META-INF/spring.handlers=h2\nh0", "META-INF/spring.schemas=s1");
        // The test expects the classes of this nested jar, package net.q, to be absent from the
        // found packages, yet expects the jar in Modules-Classpath.
        jar("sub/c.jar", "net/q/E.class");
        Files.write(new File(library, "readme.txt").toPath(), new byte[0]);
    }

    private static Set<String> set(String... values) {
        // TreeSet sorts and drops duplicates, so comparisons ignore order.
        return new TreeSet<String>(Arrays.asList(values));
    }

    private static Set<String> list(String header) {
        // The split does no trimming, so a header with spaces after its commas would not match.
        return set(header.split(","));
    }

    @Test
    public void packagesAndSpringFilesOfTheLibrarysJarsAreFound() throws IOException {
        // Counts this process's open file descriptors through /proc, which exists on Linux; where
        // it is missing, list() returns null and the test fails.
        int open = new File("/proc/self/fd").list().length;
        Map<String, Set<String>> found = ExportPackagesUtils.findAllFileSet(library);
        assertEquals(set("com.x", "com.x.y", "org.z"), new TreeSet<String>(found.get(ExportPackagesUtils.EXPORTCLASS_KEY)));
        assertEquals(set("h0", "h1", "h2"), new TreeSet<String>(found.get(ExportPackagesUtils.SPRING_HANDLERS)));
        assertEquals(set("s1"), found.get(ExportPackagesUtils.SPRING_SCHEMAS));
        // No jar has a spring.tooling file, so the key is expected to map to an empty set rather
        // than null.
        assertEquals(set(), found.get(ExportPackagesUtils.SPRING_TOOLING));
        assertEquals(set("com.x", "com.x.y", "org.z"), set(ExportPackagesUtils.findExportPackages(library)));
        assertEquals("the scanned jars stay open", open, new File("/proc/self/fd").list().length);
    }

    @Test
    public void theBundleIsADirectoryWithAManifestOfTheLibrary() throws IOException {
        Properties properties = new Properties();
        // The blank middle entry and the spaces are expected to be dropped: the result must be
        // "org.osgi.framework,javax.sql".
        properties.setProperty("Import-Package", "org.osgi.framework, ,javax.sql");
        properties.setProperty("DynamicImport-Package", "*");
        properties.setProperty("Require-Bundle", "b1, b2");
        // Denying org.z is what leaves only com.x and com.x.y in Export-Package below.
        DefaultDenyExportPackagesStrategy strategy = new DefaultDenyExportPackagesStrategy("org.z", null);
        // An empty jar with a non-ASCII name, so Modules-Classpath must carry that name through
        // the manifest unchanged.
        jar("库.jar");
        File work = temp.newFolder("work");
        File bundle = new LegacyContextBundleCreator(strategy, properties).create(work.getPath(),
            library.getPath(), new Version("1.2.3"), "demo", "a.Activator");
        // The bundle is a directory named like a jar, so its files are read with plain File paths.
        assertEquals(new File(work, "ce-kernel-demo.jar"), bundle);
        Attributes headers = manifest(bundle);
        assertEquals("ce-kernel-demo", headers.getValue("Bundle-SymbolicName"));
        assertEquals("1.2.3", headers.getValue("Bundle-Version"));
        assertEquals("2", headers.getValue("Bundle-ManifestVersion"));
        assertEquals("app", headers.getValue("Module-Scope"));
        assertEquals("synthetic/demo", headers.getValue("Synthetic-Module"));
        assertEquals("a.Activator", headers.getValue("Bundle-Activator"));
        assertEquals(set("a.jar", "b.jar", "sub/c.jar", "库.jar"), list(headers.getValue("Modules-Classpath")));
        assertEquals("org.osgi.framework,javax.sql", headers.getValue("Import-Package"));
        assertEquals("*", headers.getValue("DynamicImport-Package"));
        assertEquals("b1,b2", headers.getValue("Require-Bundle"));
        assertEquals(set("com.x", "com.x.y"), list(headers.getValue("Export-Package")));
        assertEquals(set("h0", "h1", "h2"), set(Files.readAllLines(new File(bundle, "META-INF/spring.handlers").toPath())
            .toArray(new String[0])));
        assertFalse(new File(bundle, "META-INF/spring.tooling").exists());
    }

    @Test
    public void theShortFormsNameTheBundleSyntheticLibraryAndSetNoActivator() throws IOException {
        File work = temp.newFolder("work");
        // With the default strategy org.z is exported too, and empty properties must leave
        // Import-Package out.
        File bundle = new LegacyContextBundleCreator(new DefaultExportPackagesStrategyFactory().create(),
            new Properties()).create(work, library, new Version("1.0.0"));
        assertEquals(new File(work, "ce-kernel-synthetic-library.jar"), bundle);
        Attributes headers = manifest(bundle);
        assertEquals("ce-kernel-synthetic-library", headers.getValue("Bundle-SymbolicName"));
        assertNull(headers.getValue("Bundle-Activator"));
        assertNull(headers.getValue("Import-Package"));
        assertEquals(set("com.x", "com.x.y", "org.z"), list(headers.getValue("Export-Package")));
    }

    private static Attributes manifest(File bundle) throws IOException {
        // The bundle is a directory, so the manifest is read as a plain file rather than through a
        // JarFile.
        try (FileInputStream in = new FileInputStream(new File(bundle, "META-INF/MANIFEST.MF"))) {
            return new Manifest(in).getMainAttributes();
        }
    }
}
