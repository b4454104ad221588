/*
 * Collects bundle manifest headers and writes them out as a jar manifest. Plain headers go into an
 * insertion-ordered map through setHeader and the typed setters, while the five list headers each
 * keep their own list, reached through getters and filled by add calls. write puts
 * Manifest-Version 1.0, then the plain headers, then each non-empty list header into a
 * java.util.jar.Manifest and emits it as text.
 */
package com.alipay.cloudengine.util.osgi.manifest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.osgi.framework.Version;

/**
 * A bundle's META-INF/MANIFEST.MF, built header by header and written in the jar manifest format.
 */
public class BundleManifest {

    /**
     * Setting a name again replaces its value; a plain header with a list header's name is
     * replaced at write time when that list is non-empty.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final BundleSymbolicName bundleSymbolicName = new BundleSymbolicName();
    private final ImportPackage importPackage = new ImportPackage();
    private final DynamicImportPackage dynamicImportPackage = new DynamicImportPackage();
    private final ExportPackage exportPackage = new ExportPackage();
    private final RequireBundle requireBundle = new RequireBundle();

    /**
     * Package-private, so code outside this package gets instances from BundleManifestFactory.
     */
    BundleManifest() {
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBundleVersion(Version version) {
        setHeader("Bundle-Version", version.toString());
    }

    public void setBundleManifestVersion(int version) {
        setHeader("Bundle-ManifestVersion", String.valueOf(version));
    }

    public void setModuleScope(String scope) {
        setHeader("Module-Scope", scope);
    }

    public BundleSymbolicName getBundleSymbolicName() {
        return bundleSymbolicName;
    }

    public ImportPackage getImportPackage() {
        return importPackage;
    }

    public DynamicImportPackage getDynamicImportPackage() {
        return dynamicImportPackage;
    }

    public ExportPackage getExportPackage() {
        return exportPackage;
    }

    public RequireBundle getRequireBundle() {
        return requireBundle;
    }

    public void write(Writer writer) throws IOException {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        // The jar manifest format takes Manifest-Version as the first main attribute.
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            attributes.putValue(header.getKey(), header.getValue());
        }
        for (ListHeader header : new ListHeader[] { bundleSymbolicName, importPackage,
                dynamicImportPackage, exportPackage, requireBundle }) {
            // Skipping empty lists leaves an unused header out entirely instead of writing a blank
            // value.
            if (!header.values.isEmpty()) {
                // Values are joined with no spaces, so ["b1", "b2"] gives "b1,b2".
                attributes.putValue(header.name, String.join(",", header.values));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Manifest.write encodes as UTF-8 and wraps lines longer than 72 bytes into continuation
        // lines.
        manifest.write(out);
        writer.write(new String(out.toByteArray(), StandardCharsets.UTF_8));
        // The writer is flushed but not closed; the caller still owns it.
        writer.flush();
    }

    /** A header whose value is a comma separated list. */
    static class ListHeader {
        final String       name;
        /**
         * Values keep call order and duplicates are kept: adding a package twice lists it twice.
         */
        final List<String> values = new ArrayList<String>();

        ListHeader(String name) {
            this.name = name;
        }
    }

    public static class BundleSymbolicName extends ListHeader {
        BundleSymbolicName() {
            super("Bundle-SymbolicName");
        }

        public void setSymbolicName(String symbolicName) {
            // Clearing first keeps at most one symbolic name; a later call replaces an earlier
            // one.
            values.clear();
            values.add(symbolicName);
        }
    }

    public static class ImportPackage extends ListHeader {
        ImportPackage() {
            super("Import-Package");
        }

        public void addImportedPackage(String packageName) {
            values.add(packageName);
        }
    }

    public static class DynamicImportPackage extends ListHeader {
        DynamicImportPackage() {
            super("DynamicImport-Package");
        }

        public void addDynamicallyImportedPackage(String packageName) {
            values.add(packageName);
        }
    }

    public static class ExportPackage extends ListHeader {
        ExportPackage() {
            super("Export-Package");
        }

        public void addExportedPackage(String packageName) {
            values.add(packageName);
        }
    }

    public static class RequireBundle extends ListHeader {
        RequireBundle() {
            super("Require-Bundle");
        }

        public void addRequiredBundle(String bundleSymbolicName) {
            values.add(bundleSymbolicName);
        }
    }
}
