/*
 * Tests TCPConnectorApplet in a stub page. One test links the applet to an agent's TCPConnector on
 * a free port, drives the agent from the applet, and checks that each agent event reaches the
 * page's JavaScript in order. The other test checks that connect launches the agent, with the
 * login, password and server as arguments, only when the page is on the applet's own host.
 */
package fr.c3t.ireflet.client.pim.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.c3t.applet.AppletPage;
import fr.c3t.ireflet.client.agentcontrol.AgentControl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The applet in a page whose JavaScript answers no to transfers.
 */
class TCPConnectorAppletTest {
    @Test
    void theAppletDrivesTheAgentAndHandsItsEventsToThePage() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        // The agent and the applet meet on the port this property names, set to one that is free
        // at this moment.
        System.setProperty(TCPConnectorTest.PORT, TCPConnectorTest.freePort());
        final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        TCPConnectorApplet applet = new TCPConnectorApplet() {
            private static final long serialVersionUID = 1L;

            public Object callJavascript(String function, Object[] arguments) {
                calls.add(function + " " + Arrays.toString(arguments));
                // Each JavaScript call is recorded as its name plus its arguments. FALSE is the
                // page's refusal of a transfer; every other call gets null.
                return function.equals("setContextForTransfer") ? Boolean.FALSE : null;
            }
        };
        applet.setStub(new AppletPage("localhost"));
        applet.init();
        applet.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AgentControl agentControl = new AgentControl(new PrintStream(out, true));
        agentControl.add(new TCPConnector());
        // Connecting is asynchronous, so the test waits up to ten seconds, in 100 polls of 100 ms.
        for (int i = 0; i < 100 && !applet.isConnected(); i++) {
            Thread.sleep(100);
        }

        // The request reaches the agent, which prints "agent: makeCall" in the output checked
        // below.
        assertTrue(applet.makeCall("0102030405"));
        agentControl.command("call 0601020304");
        // The arguments are the session id, the campaign, the remote party, and a flag that is
        // true here.
        assertEquals("sessionCreated [1, default, 0601020304, true]", calls.poll(5, TimeUnit.SECONDS));
        assertEquals("1", applet.getCurrentSessionId());
        agentControl.command("transfer");
        // The transfer first asks the page. Its FALSE shows in the agent output as "canTransfer
        // false", and the page is then told the transfer completed.
        assertEquals("setContextForTransfer []", calls.poll(5, TimeUnit.SECONDS));
        assertEquals("callTransferCompleted [1]", calls.poll(5, TimeUnit.SECONDS));
        assertEquals("agent: makeCall 0102030405\nTCPConnector canTransfer false\n", out.toString());
        applet.stop();
        agentControl.stop();
    }

    /** With no agent, connect runs java.home's bin/javaws: here a script writing its arguments. */
    @Test
    void connectStartsTheAgentForAPageOfTheAppletsHostOnly() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        System.setProperty(TCPConnectorTest.PORT, TCPConnectorTest.freePort());
        Path javaHome = Files.createTempDirectory("java");
        Path arguments = javaHome.resolve("arguments");
        Path javaws = Files.createDirectory(javaHome.resolve("bin")).resolve("javaws");
        // The arguments are written to a .part file and then renamed, so the polling below never
        // reads a half-written list.
        Files.writeString(javaws, "#!/bin/sh\nprintf '%s\\n' \"$@\" > " + arguments + ".part && mv " + arguments + ".part " + arguments + "\n");
        // The script is run as a program, so it must be executable.
        assertTrue(javaws.toFile().setExecutable(true));
        final URL elsewhere = new URL("http://elsewhere.example/");
        TCPConnectorApplet foreign = new TCPConnectorApplet();
        foreign.setStub(new AppletPage("localhost") {
            // This page's document base is on a host other than the applet's own.
            public URL getDocumentBase() {
                return elsewhere;
            }
        });
        TCPConnectorApplet own = new TCPConnectorApplet();
        own.setStub(new AppletPage("localhost"));
        foreign.start();
        own.start();
        String home = System.getProperty("java.home");
        // java.home is changed only around the connect calls and restored in finally, so later
        // code sees the real value.
        System.setProperty("java.home", javaHome.toString());
        try {
            // This page is not on the applet's host, so connect answers false and launches
            // nothing.
            assertFalse(foreign.connect("intruder", "x"));
            // The login keeps its space inside a single argument, as the expected list shows.
            assertTrue(own.connect("agent 7", "secret"));
        } finally {
            System.setProperty("java.home", home);
        }
        // The launch is asynchronous, so the test polls for up to five seconds until the renamed
        // file exists.
        for (int i = 0; i < 50 && !Files.exists(arguments); i++) {
            Thread.sleep(100);
        }
        // The login, password and server are passed as -J-D system properties, followed by the
        // agent's JNLP address on the applet's host.
        assertEquals(List.of("-J-Dlogin=agent 7", "-J-Dpassword=secret", "-J-Dserver=localhost",
                "http://localhost/applications/agent.jnlp"), Files.readAllLines(arguments));
        foreign.stop();
        own.stop();
    }
}
