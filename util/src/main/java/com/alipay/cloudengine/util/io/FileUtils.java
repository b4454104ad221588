/*
 * Static file and stream helpers: read a whole file as text in a given charset, read a stream's
 * lines as UTF-8, write lines to a file after creating its parent directories, and close a
 * resource while ignoring any IOException.
 */
package com.alipay.cloudengine.util.io;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class FileUtils {

    private FileUtils() {
    }

    public static String readFileToString(File file, Charset charset) throws IOException {
        // The whole file is loaded into memory at once.
        return new String(Files.readAllBytes(file.toPath()), charset);
    }

    /** Reads the stream's lines as UTF-8 and closes it. */
    public static List<String> readLines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        }
        return lines;
    }

    public static void writeLines(File file, String encoding, Collection<String> lines) throws IOException {
        file.getParentFile().mkdirs();
        // Charset.forName throws for an unknown encoding name; the file is created or truncated,
        // and each line ends with the platform line separator.
        Files.write(file.toPath(), lines, Charset.forName(encoding));
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            // A null argument is accepted and does nothing.
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }
}
