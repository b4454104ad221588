/*
 * Drives the kernel's telnet console as a client would. A shared kernel carries a bundle whose
 * activator registers the greet commands, and the tests query it through Kernel.command, which
 * opens a fresh connection per command. Raw sockets cover concurrent sessions, control keys and
 * shutdown.
 */
package com.alipay.cloudengine.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alipay.cloudengine.launcher.probe.GreetCommands;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The telnet console of the kernel the launcher starts, used as a telnet client would.
 */
public class ConsoleIT {

    private static Kernel kernel;

    @BeforeClass
    public static void startKernel() throws Exception {
        kernel = greetKernel();
    }

    /** A started kernel with the test bundle whose commands are GreetCommands'. */
    private static Kernel greetKernel() throws Exception {
        Kernel kernel = new Kernel();
        File greet = Kernel.bundle(new File(kernel.dir, "greet.jar"), "Bundle-SymbolicName: greet\n"
            + "Bundle-Activator: " + GreetCommands.class.getName() + "\n"
            + "Import-Package: org.osgi.framework,org.eclipse.osgi.framework.console,joptsimple,"
            + "com.alipay.cloudengine.kernel.console.command.provider,com.alipay.cloudengine.kernel.spi.cmd",
            GreetCommands.class);
        // Waiting for the greet bundle's ready line ensures its commands are registered before any
        // test sends them.
        kernel.install(greet, 5).start().awaitLine("PROBE greet ready");
        return kernel;
    }

    @AfterClass
    public static void stopKernel() {
        kernel.close();
    }

    @Test
    public void everyCommandAnswersFromTheRunningFramework() throws Exception {
        assertEquals("Lists all components;\n add -c to display the complete info for each component.\n[-c] [bundle id]\n",
            kernel.command("help ls"));
        assertEquals(kernel.command("help component"), kernel.command("help comp"));
        assertEquals("请指定命令名称。\n", kernel.command("help"));
        assertEquals("没有找到命令:nothing\n", kernel.command("help nothing"));
        String components = kernel.command("list");
        assertTrue(components, components.contains("com.alipay.cloudengine.instrument.attach.InstrumentAttachService"));
        // Takes the first tab-separated field of the third line of the list answer as a component
        // id for the comp command; this relies on the layout of the list output.
        String id = components.split("\n")[2].split("\t")[0];
        kernel.assertAnswer("comp " + id, "implementation = com.alipay.cloudengine");
        kernel.assertAnswer("td", "CE console");
        kernel.assertAnswer("pr", "ce.console.port = " + kernel.port);
        // (?s) lets .* span lines, so the ce-console bundle may appear anywhere in the ss output.
        assertTrue(kernel.command("ss").matches("(?s).*\\d+\\s+ACTIVE\\s+ce-console_1.0.0.*"));
        kernel.assertAnswer("bundles", "ce-notifier_1.0.0");
        kernel.assertAnswer("b 0", "Id=0, Status=ACTIVE");
        assertEquals("   >> ce-log_1.0.0\n\n", kernel.command("cls com.alipay.cloudengine.kernel.log.LogActivator"));
        assertTrue(kernel.command("cls").startsWith("请输入要查看的类名"));
        assertEquals("   >> not found classloaders for the class 'no.Such'\n", kernel.command("cls no.Such"));
        assertEquals("没有找到命令:nothing\n", kernel.command("nothing"));
    }

    @Test
    public void aProviderOfAnotherBundleIsReachedAndParsesItsOptions() throws Exception {
        assertEquals("hello bob\n", kernel.command("greet -n bob"));
        String usage = kernel.command("greet -x");
        assertTrue(usage, usage.startsWith("命令[ -x ]语法错误!\n") && usage.contains("who to greet"));
        assertTrue(kernel.command("greet").startsWith("命令[ greet ]语法错误!\n"));
        assertEquals("Greets someone.\n-n <name>\n", kernel.command("help greet"));
    }

    @Test
    public void connectionsRunAtOnceCtrlCInterruptsCtrlDQuits() throws Exception {
        // Two sessions are open together: the first is kept busy by wait while the second must
        // still be served, which shows that sessions do not wait for each other.
        try (Socket first = new Socket("localhost", kernel.port); Socket second = new Socket("localhost", kernel.port)) {
            InputStream in = first.getInputStream();
            OutputStream out = first.getOutputStream();
            Kernel.readToPrompt(in);
            out.write("wait\r\n".getBytes(StandardCharsets.UTF_8));
            Kernel.readToPrompt(second.getInputStream());
            second.getOutputStream().write("greet -n second\r\n".getBytes(StandardCharsets.UTF_8));
            // Answers begin with the console's echo of the typed line, which is why the command
            // appears before the greeting.
            assertEquals("greet -n second\nhello second\n", Kernel.readToPrompt(second.getInputStream()));
            // Reading up to the text waiting confirms the wait command is running before Ctrl-C is
            // sent.
            assertEquals("wait\n", Kernel.readTo(in, "waiting"));
            // Byte 3 is Ctrl-C: it must interrupt the running command and return the session to
            // the prompt, which still runs commands afterwards.
            out.write(3);
            assertEquals("\ninterrupted\n", Kernel.readToPrompt(in));
            out.write("nothing\r\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("nothing\n没有找到命令:nothing\n", Kernel.readToPrompt(in));
            // Byte 4 is Ctrl-D: the console ends the session, so the next read hits end of stream.
            out.write(4);
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void stoppingTheConsoleBundleClosesItsPort() throws Exception {
        // Uses its own kernel, since stopping the console would leave the shared kernel without
        // one for the other tests.
        try (Kernel kernel = greetKernel()) {
            stopConsole(kernel);
        }
    }

    private void stopConsole(Kernel kernel) throws Exception {
        // Pulls the ce-console bundle id out of the ss answer by replacing the whole text with the
        // digits before its ACTIVE entry.
        String id = kernel.command("ss").replaceAll("(?s).*\\n(\\d+)\\s+ACTIVE\\s+ce-console_.*", "$1");
        try (Socket socket = new Socket("localhost", kernel.port)) {
            Kernel.readToPrompt(socket.getInputStream());
            socket.getOutputStream().write(("stopbundle " + id + "\r\n").getBytes(StandardCharsets.UTF_8));
            // The timeout is set before the reads that follow the stop, so a console that never
            // closes fails the test instead of hanging it.
            socket.setSoTimeout(10000);
            Kernel.readToPrompt(socket.getInputStream());
            assertEquals(-1, socket.getInputStream().read());
        }
        // After the stop nothing may listen on the port, so the connect must be refused.
        try (Socket socket = new Socket("localhost", kernel.port)) {
            fail("the console still listens");
        } catch (ConnectException expected) {
            // closed
        }
    }
}
