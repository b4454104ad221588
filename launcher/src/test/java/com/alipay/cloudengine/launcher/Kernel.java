package com.alipay.cloudengine.launcher;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * A copy of the built kernel home, started in its own VM with the README's start command; what it
 * prints is kept line by line, and the telnet console answers commands.
 */
public class Kernel implements Closeable {

    /**
     * The build must set kernel.home; without it this class fails to load.
     */
    static final File          BUILT_HOME = new File(System.getProperty("kernel.home"));
    static final String        PROMPT     = "ce> ";

    final File                 dir;
    final File                 home;
    final File                 logRoot;
    final int                  port;
    private final List<String> options    = new ArrayList<String>();
    private String             classpath  = "";
    private final List<String> output     = new ArrayList<String>();
    private Process            process;

    public Kernel() throws IOException {
        // A fresh temporary folder per kernel, so kernels can run side by side and edit their own
        // copy of the home.
        dir = Files.createTempDirectory("kernel").toFile();
        home = new File(dir, "home");
        logRoot = new File(dir, "log");
        copy(BUILT_HOME.toPath(), home.toPath());
        // The port is free only when the socket closes; another process may take it before the
        // kernel binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    /** Adds a bundle to config.ini's osgi.bundles, started at the given start level. */
    public Kernel install(File bundle, int startLevel) throws IOException {
        Path ini = new File(home, "configuration/config.ini").toPath();
        // ISO-8859-1 maps every byte to one char and back, so the file is written unchanged apart
        // from the replacement.
        String text = new String(Files.readAllBytes(ini), StandardCharsets.ISO_8859_1);
        // Takes effect only if config.ini holds "ce-notifier.jar@4:start", otherwise nothing
        // changes. Each bundle is put right after the notifier, so later installs come first in
        // the list; the start level sets the start order.
        text = text.replace("ce-notifier.jar@4:start", "ce-notifier.jar@4:start,\\\n reference:file:"
                                                       + bundle.getAbsolutePath() + "@" + startLevel + ":start");
        Files.write(ini, text.getBytes(StandardCharsets.ISO_8859_1));
        return this;
    }

    public Kernel property(String name, String value) {
        options.add("-D" + name + "=" + value);
        return this;
    }

    /** Puts a jar on the kernel's class path too, beside lib/. */
    public Kernel classpath(File jar) {
        classpath += File.pathSeparator + jar.getAbsolutePath();
        return this;
    }

    public Kernel start() throws IOException {
        List<String> command = new ArrayList<String>();
        // The kernel runs on the same Java as the tests.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("--patch-module");
        command.add("jdk.unsupported=" + home + "/stubs/ce-stubs.jar");
        // Without this property the VM may not attach to itself.
        command.add("-Djdk.attach.allowAttachSelf=true");
        command.add("-Dlogger.rootpath=" + logRoot);
        command.add("-Dce.console.port=" + port);
        // Options follow the fixed -D flags; for a repeated name the last one wins, so property()
        // can override them.
        command.addAll(options);
        command.add("-cp");
        command.add(home + "/lib/*" + classpath);
        command.add("com.alipay.cloudengine.launcher.CELauncher");
        command.add(home.getPath());
        // stderr is merged, so awaitLine and lines also see stack traces.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),
            StandardCharsets.UTF_8));
        // Draining the output keeps the kernel from blocking on a full pipe; as a daemon, the
        // thread never keeps the test VM alive.
        Thread pump = new Thread() {
            public void run() {
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        System.out.println("[kernel] " + line);
                        // notifyAll wakes awaitLine as soon as a line arrives.
                        synchronized (output) {
                            output.add(line);
                            output.notifyAll();
                        }
                    }
                } catch (IOException e) {
                    // the kernel is gone
                }
            }
        };
        pump.setDaemon(true);
        pump.start();
        return this;
    }

    /** The first line the kernel printed that holds the text; fails after a minute without one. */
    public String awaitLine(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        synchronized (output) {
            // seen keeps its place across waits, so each line is checked once.
            for (int seen = 0;; ) {
                for (; seen < output.size(); seen++) {
                    if (output.get(seen).contains(text)) {
                        return output.get(seen);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    // fail throws, which is the only exit from the loop besides a match.
                    fail("the kernel printed no line with: " + text);
                }
                // At most 200 ms between checks of the deadline, even with no new line.
                output.wait(Math.min(left, 200));
            }
        }
    }

    /**
     * Only lines printed so far; later ones are not seen.
     */
    public List<String> lines(String text) {
        List<String> found = new ArrayList<String>();
        synchronized (output) {
            for (String line : output) {
                if (line.contains(text)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    /** Runs one line on a telnet connection of its own and returns what the console answered. */
    public String command(String line) throws IOException {
        try (Socket socket = new Socket("localhost", port)) {
            // A console that stops answering fails the read after 30 s.
            socket.setSoTimeout(30000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // Skips the greeting up to the first prompt.
            readToPrompt(in);
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            String answer = readToPrompt(in);
            out.write(4);
            // waits for the console to end the session, so its threads are gone for the next command
            while (in.read() != -1) {
            }
            // Drops the first line, the echo of the command; with no newline the whole answer
            // stays.
            return answer.substring(answer.indexOf('\n') + 1);
        }
    }

    /** Runs the command on the console and fails unless the answer holds the part. */
    public void assertAnswer(String command, String part) throws IOException {
        String answer = command(command);
        assertTrue(command + " answered " + answer, answer.contains(part));
    }

    static String readToPrompt(InputStream in) throws IOException {
        return readTo(in, PROMPT);
    }

    /** What the console sends up to the given end, without that end. */
    static String readTo(InputStream in, String end) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Decoding as ISO-8859-1 keeps one char per byte, so the end check matches bytes, even in
        // the middle of a UTF-8 character.
        while (!new String(data.toByteArray(), StandardCharsets.ISO_8859_1).endsWith(end)) {
            int b = in.read();
            // At end of stream, whatever came so far is returned, possibly without the end.
            if (b == -1) {
                break;
            }
            data.write(b);
        }
        // Decoded as UTF-8 only once it is complete; removing "\r" turns "\r\n" into "\n".
        String text = new String(data.toByteArray(), StandardCharsets.UTF_8).replace("\r", "");
        return text.endsWith(end) ? text.substring(0, text.length() - end.length()) : text;
    }

    /**
     * A jar with the given manifest headers ("Name: value" lines) holding the classes and files
     * given (a file under its own name, a String as a text file named by it).
     */
    public static File bundle(File jar, String headers, Object... contents) throws IOException {
        // The manifest's last header must end with a newline or it is lost, hence the "\n" after
        // the headers.
        Manifest manifest = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n"
                                                                   + "Bundle-ManifestVersion: 2\n" + headers + "\n").getBytes(StandardCharsets.UTF_8)));
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            for (Object content : contents) {
                if (content instanceof Class) {
                    // Only the class's own bytes are read from its loader; nested or inner classes
                    // are not added.
                    String name = ((Class<?>) content).getName().replace('.', '/') + ".class";
                    out.putNextEntry(new JarEntry(name));
                    try (InputStream in = ((Class<?>) content).getClassLoader().getResourceAsStream(name)) {
                        in.transferTo(out);
                    }
                } else if (content instanceof File) {
                    out.putNextEntry(new JarEntry(((File) content).getName()));
                    Files.copy(((File) content).toPath(), out);
                } else {
                    // A String names the entry and is also its text.
                    out.putNextEntry(new JarEntry((String) content));
                    out.write(((String) content).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return jar;
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk gives a folder before its contents, so folders are made first; the target
            // must not exist yet.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The relative path is resolved as a string, so it also works across file systems.
                Files.copy(path, to.resolve(from.relativize(path).toString()));
            }
        }
    }

    /** Stops the kernel and removes its folder. */
    public void close() {
        // Without start() there is no process, and only the folder is removed.
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Reverse order deletes contents before their folder; files that fail to delete are
            // left.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // left for the system to clean
        }
    }
}
