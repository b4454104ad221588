/*
 * Creates a synthetic bundle as a directory, named like a jar, inside the work path. A manifest is
 * built from the configured import, dynamic import and require headers. It also gets a
 * Modules-Classpath listing every jar under the library directory and the packages of the
 * library's top-level jars that the export strategy accepts. The manifest is then written to
 * META-INF/MANIFEST.MF along with the merged Spring META-INF files. The scan result is kept in
 * findAllFileMap between building and writing, so each create call must build the manifest before
 * writing it.
 */
package com.alipay.cloudengine.synthetic.library.internal;

import com.alipay.cloudengine.synthetic.library.ContextBundleCreator;
import com.alipay.cloudengine.synthetic.library.ExportPackagesStrategy;
import com.alipay.cloudengine.synthetic.library.ExportPackagesUtils;
import com.alipay.cloudengine.synthetic.library.artifact.LegacyIdentity;
import com.alipay.cloudengine.util.common.StringUtils;
import com.alipay.cloudengine.util.io.FileUtils;
import com.alipay.cloudengine.util.osgi.manifest.BundleManifest;
import com.alipay.cloudengine.util.osgi.manifest.BundleManifestFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.osgi.framework.Version;

/**
 * 基于 sofalib 下的 jar 包，基于 OSGI 去创建一个 ContextBundle
 * <p>
 * Builds a synthetic bundle directory from the jars in a library directory: manifest,
 * classpath, exports and merged Spring META-INF files.
 */
public class LegacyContextBundleCreator implements ContextBundleCreator {

    /**
     * Value written as Bundle-ManifestVersion.
     */
    private final static int    SYNTHETIC_BUNDLE_MANIFEST_VERSION = 2;
    /**
     * Custom header holding the comma-separated jar paths relative to the library directory.
     */
    private final static String BUNDLE_SELF_DEFINED_CLASSPATH     = "Modules-Classpath";
    private final static String SYNTHETIC_MODULE                  = "Synthetic-Module";
    private final static String BUNDLE_NAME                       = "ce-kernel-synthetic-library";
    private final static String IMPORT_PACKAGE                    = "Import-Package";
    private final static String REQUIRE_BUNDLE                    = "Require-Bundle";
    private final static String DYNAMIC_IMPORT_PACKAGE            = "DynamicImport-Package";

    private final static String BUNDLE_ACTIVATOR                  = "Bundle-Activator";
    /**
     * Prefix put before the synthetic name to form the bundle name, e.g. app1 becomes
     * ce-kernel-app1.
     */
    private final static String PREFIX_STRING                     = "ce-kernel-";

    private ExportPackagesStrategy exportPackagesStrategy;
    /**
     * Source of the Import-Package, DynamicImport-Package and Require-Bundle values.
     */
    private Properties             properties;
    /**
     * Set by createSyntheticContextBundleManifest and read by addExportPackages and
     * writeOtherFile; each create call overwrites it.
     */
    private Map<String, Set<String>>        findAllFileMap;

    public LegacyContextBundleCreator(ExportPackagesStrategy exportPackagesStrategy,
                                      Properties properties) {
        this.exportPackagesStrategy = exportPackagesStrategy;
        this.properties = properties;
    }

    @Override
    public File create(String workPath, String library, Version syntheticVersion) {
        // Wraps the paths in File objects and uses the fixed bundle name.
        return create(new File(workPath), new File(library), syntheticVersion);
    }

    @Override
    public File create(String workPath, String library, Version syntheticVersion,
                       String syntheticName, String activator) {
        // 生成的动态Bundle 为 ce-kernel 开头
        String bundleName = PREFIX_STRING + syntheticName;
        LegacyIdentity identity = new LegacyIdentity("bundle", bundleName, syntheticVersion, "app");
        BundleManifest syntheticContextBundleManifest = createSyntheticContextBundleManifest(
            identity, new File(library), activator, syntheticName);
        // Although named .jar, this path is used as a directory: files are written beneath it.
        File artifactStorage = new File(workPath, bundleName + ".jar");
        writeSyntheticContextBundle(syntheticContextBundleManifest, artifactStorage);
        return artifactStorage;
    }

    @Override
    public File create(File workPath, File library, Version syntheticVersion) {
        LegacyIdentity identity = new LegacyIdentity("bundle", BUNDLE_NAME, syntheticVersion, "app");
        // An empty activator and name mean no Bundle-Activator header and a Synthetic-Module value
        // of synthetic plus the separator.
        BundleManifest syntheticContextBundleManifest = createSyntheticContextBundleManifest(
            identity, library, "", "");
        File artifactStorage = new File(workPath, BUNDLE_NAME + ".jar");
        writeSyntheticContextBundle(syntheticContextBundleManifest, artifactStorage);
        return artifactStorage;
    }

    private void writeSyntheticContextBundle(BundleManifest syntheticContextBundleManifest,
                                             File artifactStorage) {
        File entry = new File(artifactStorage, "META-INF/MANIFEST.MF");
        Writer manifestWriter = null;
        try {
            // Creates the bundle directory and META-INF before the manifest file can be opened.
            entry.getParentFile().mkdirs();
            entry.createNewFile();
            manifestWriter = new OutputStreamWriter(new FileOutputStream(entry), "UTF-8");
            syntheticContextBundleManifest.write(manifestWriter);
            // Runs only after the manifest is written and relies on findAllFileMap from the
            // manifest step.
            writeOtherFile(artifactStorage);
        } catch (IOException ioe) {
            // Any write failure, whether for the manifest or the Spring files, surfaces as an
            // unchecked exception.
            throw new RuntimeException(
                "Failed to write out synthetic context's manifest", ioe);
        } finally {
            FileUtils.closeQuietly(manifestWriter);
        }
    }

    private void writeOtherFile(File artifactStorage) throws IOException {
        // Writes each non-empty Spring set as META-INF/<name> in UTF-8, e.g. the spring.handlers
        // lines of all jars merged into one file. Lines come in HashSet order, and the
        // ExportPackages set is skipped because it goes into the manifest.
        for (String fileName : findAllFileMap.keySet()) {
            if (! ExportPackagesUtils.EXPORTCLASS_KEY.equals(fileName)) {
                Set<String> fileSet = findAllFileMap.get(fileName);
                if (fileSet.size() > 0) {
                    File entry = new File(artifactStorage, "META-INF/" + fileName);
                    FileUtils.writeLines(entry, "UTF-8",fileSet);
                }
            }
        }

    }

    private BundleManifest createSyntheticContextBundleManifest(LegacyIdentity identity,
                                                               File sofalib,
                                                               String activator,
                                                               String syntheticName) {
        BundleManifest bundleManifest = BundleManifestFactory.createBundleManifest();
        bundleManifest.setBundleVersion(identity.getVersion());
        bundleManifest.setBundleManifestVersion(SYNTHETIC_BUNDLE_MANIFEST_VERSION);
        //Bundle设置自定义属性
        bundleManifest.setHeader(SYNTHETIC_MODULE, "synthetic" +File.separator+syntheticName);
        if (StringUtils.hasText(activator)) {
            bundleManifest.setHeader(BUNDLE_ACTIVATOR, activator);
        }

        bundleManifest.getBundleSymbolicName().setSymbolicName(identity.getName());
        bundleManifest.setModuleScope(identity.getScopeName());
        addImportPackages(bundleManifest, properties);

        addRequireBundle(bundleManifest, properties);

        // The classpath is built recursively, while the scan below reads only top-level jars, so
        // jars in subdirectories are on the classpath but their packages are not exported.
        addModulesClasspath(bundleManifest, sofalib);
        try {
            // The scan must run before addExportPackages, which reads its result.
            findAllFileMap = ExportPackagesUtils.findAllFileSet(sofalib);
        } catch (IOException e) {
            throw new RuntimeException("find ExportPackages,find spring handler got a error! ", e);
        }

        addExportPackages(bundleManifest);

        return bundleManifest;
    }

    /**
     * Each trimmed, non-blank comma-separated entry of Require-Bundle becomes a required bundle; a
     * missing property adds nothing.
     */
    private void addRequireBundle(BundleManifest bundleManifest, Properties properties) {
        String requireBundle = properties.getProperty(REQUIRE_BUNDLE);
        if (StringUtils.hasText(requireBundle)) {
            String[] pkgs = requireBundle.split(",");
            for (String pkg : pkgs) {
                if (StringUtils.hasText(pkg)) {
                    bundleManifest.getRequireBundle().addRequiredBundle(pkg.trim());
                }
            }
        }
    }

    /**
     * Same parsing for Import-Package and DynamicImport-Package, each filled independently.
     */
    private void addImportPackages(BundleManifest bundleManifest, Properties properties) {
        String importPackage = properties.getProperty(IMPORT_PACKAGE);
        String dynamicImportPackage = properties.getProperty(DYNAMIC_IMPORT_PACKAGE);
        if (StringUtils.hasText(importPackage)) {
            String[] pkgs = importPackage.split(",");
            for (String pkg : pkgs) {
                if (StringUtils.hasText(pkg)) {
                    bundleManifest.getImportPackage().addImportedPackage(pkg.trim());
                }
            }
        }
        if (StringUtils.hasText(dynamicImportPackage)) {
            String[] pkgs = dynamicImportPackage.split(",");
            for (String pkg : pkgs) {
                if (StringUtils.hasText(pkg)) {
                    bundleManifest.getDynamicImportPackage().addDynamicallyImportedPackage(
                        pkg.trim());
                }
            }
        }
    }

    private void addModulesClasspath(BundleManifest bundleManifest, File sofalib) {
        StringBuilder sb = new StringBuilder();
        addAllJars(sofalib, sb, sofalib.getPath().length());
        // Drops the trailing comma, e.g. a.jar and sub/b.jar under the library give
        // a.jar,sub/b.jar. With no jar at all the builder is empty and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        bundleManifest.setHeader(BUNDLE_SELF_DEFINED_CLASSPATH, sb.substring(0, sb.length() - 1));
    }

    private void addExportPackages(BundleManifest bundleManifest) {
        Set<String> exportPackages = this.findAllFileMap.get(ExportPackagesUtils.EXPORTCLASS_KEY);
        for (String export : exportPackages) {
            // Only packages accepted by the strategy are added; the rest are left out of
            // Export-Package.
            if (exportPackagesStrategy.decideExport(export)) {
                bundleManifest.getExportPackage().addExportedPackage(export);
            }
        }
    }

    private void addAllJars(File root, StringBuilder sb, int rootLength) {
        if (root.isDirectory()) {
            File[] children = root.listFiles();
            for (File child : children) {
                addAllJars(child, sb, rootLength);
            }
        } else if (root.getName().endsWith(".jar")) {
            // rootLength + 1 strips the library path and the separator after it; jar order follows
            // listFiles, which is unspecified.
            sb.append(root.getPath().substring(rootLength + 1));
            sb.append(",");
        }
    }

}
