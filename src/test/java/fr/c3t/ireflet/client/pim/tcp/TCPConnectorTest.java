/*
 * Tests TCPConnector against TCPConnectorClient over a local socket. One agent and one client are
 * shared by all tests and linked once on a free port. The tests check that client commands reach
 * the agent and get its replies, that session events reach the client's callbacks, and that a
 * failed command answers false or null.
 */
package fr.c3t.ireflet.client.pim.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.c3t.ireflet.client.agentcontrol.AgentControl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TCPConnectorTest {
    /**
     * The property naming the port is keyed by TCPConnectionManager's class name; the applet test
     * reuses it.
     */
    static final String PORT = TCPConnectionManager.class.getName() + ".port";
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static final AgentControl agentControl = new AgentControl(new PrintStream(out, true));
    private static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private static TCPConnectorClient client;

    /**
     * Opens and closes a server socket on port 0 to learn a port that is free at that moment.
     */
    static String freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    /**
     * Polls up to 100 times, 100 ms apart, then fails if the client is still not connected.
     */
    static void awaitConnection(TCPConnectorClient client) throws Exception {
        for (int i = 0; i < 100 && !client.isConnected(); i++) {
            Thread.sleep(100);
        }
        assertTrue(client.isConnected());
    }

    @BeforeAll
    static void connectAClientToTheAgent() throws Exception {
        System.setProperty(PORT, freePort());
        agentControl.add(new TCPConnector());
        // The callbacks put events on a queue, so tests read them in arrival order, each read with
        // a timeout.
        client = new TCPConnectorClient() {
            protected void onSessionCreated(long sessionId, String campaign, String remoteParty, boolean incoming) {
                events.add("created " + sessionId + " " + campaign + " " + remoteParty + " " + incoming);
            }

            protected void onSessionDestroyed(long sessionId) {
                events.add("destroyed " + sessionId);
            }
        };
        client.start();
        awaitConnection(client);
    }

    @AfterAll
    static void stop() throws Exception {
        client.stop();
        agentControl.stop();
    }

    @Test
    void aCommandReachesTheAgentAndItsReplyComesBack() throws Exception {
        agentControl.command("call 0601020304");
        // The client's current session is the one just opened by the agent's call.
        String sessionId = client.getCurrentSessionId();
        assertTrue(client.makeCall("0102030405"));
        assertTrue(client.setContextValue("k", "v", sessionId));
        assertEquals("v", client.getContextValue("k", sessionId));
        assertTrue(out.toString().contains("agent: makeCall 0102030405\n"));
        agentControl.command("hangup");
        // With no current session, the client reports "0".
        assertEquals("0", client.getCurrentSessionId());
    }

    @Test
    void theSessionEventsReachTheClient() throws Exception {
        events.clear();
        // The extra arguments give campaign "sales" and, as asserted, incoming false.
        agentControl.command("call 0601020304 2 sales");
        // The id is read on the agent side and compared with the id the client's events carry.
        String sessionId = agentControl.getSession(null).getIdAsString();
        agentControl.command("hangup");
        assertEquals("created " + sessionId + " sales 0601020304 false", events.poll(5, TimeUnit.SECONDS));
        assertEquals("destroyed " + sessionId, events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void aCommandThatFailsOnTheAgentSideAnswersFalse() {
        // With an unknown session id the command fails in the agent, so the setter answers false
        // and the getter null.
        assertFalse(client.setContextValue("k", "v", "99"));
        assertNull(client.getContextValue("k", "99"));
    }

    @Test
    void aCommandWithoutAgentAnswersFalse() throws Exception {
        // The property is moved to a new free port where no agent listens, so the client below
        // never connects.
        System.setProperty(PORT, freePort());
        TCPConnectorClient alone = new TCPConnectorClient();
        alone.start();
        assertFalse(alone.isConnected());
        assertFalse(alone.makeCall("0102030405"));
        assertNull(alone.getContextValue("k", null));
        alone.stop();
    }
}
