package fr.c3t.ireflet.client.pim.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.c3t.applet.AppletPage;
import fr.c3t.ireflet.client.agentcontrol.AgentControl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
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
        System.setProperty(TCPConnectorTest.PORT, TCPConnectorTest.freePort());
        final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        TCPConnectorApplet applet = new TCPConnectorApplet() {
            private static final long serialVersionUID = 1L;

            public Object callJavascript(String function, Object[] arguments) {
                calls.add(function + " " + Arrays.toString(arguments));
                return function.equals("setContextForTransfer") ? Boolean.FALSE : null;
            }
        };
        applet.setStub(new AppletPage("localhost"));
        applet.init();
        applet.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AgentControl agentControl = new AgentControl(new PrintStream(out, true));
        agentControl.add(new TCPConnector());
        for (int i = 0; i < 100 && !applet.isConnected(); i++) {
            Thread.sleep(100);
        }

        assertTrue(applet.makeCall("0102030405"));
        agentControl.command("call 0601020304");
        assertEquals("sessionCreated [1, default, 0601020304, true]", calls.poll(5, TimeUnit.SECONDS));
        assertEquals("1", applet.getCurrentSessionId());
        agentControl.command("transfer");
        assertEquals("setContextForTransfer []", calls.poll(5, TimeUnit.SECONDS));
        assertEquals("callTransferCompleted [1]", calls.poll(5, TimeUnit.SECONDS));
        assertEquals("agent: makeCall 0102030405\nTCPConnector canTransfer false\n", out.toString());
        applet.stop();
        agentControl.stop();
    }
}
