/*
 * Runs DesktopConnector with a temporary script whose onSessionCreated returns a path that cannot
 * exist. Root log4j output is captured, so the tests can see what the connector did with the
 * script's result.
 */
package fr.c3t.ireflet.client.pim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.c3t.ireflet.client.agentcontrol.AgentControl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DesktopConnectorTest {
    private static final StringWriter log = new StringWriter();
    private static final AgentControl agentControl = new AgentControl(new PrintStream(new ByteArrayOutputStream()));

    @BeforeAll
    static void startTheConnector() throws Exception {
        File script = File.createTempFile("DesktopConnectorTest", ".js");
        // Only onSessionCreated is defined, so other session events find no function to call.
        Files.writeString(script.toPath(),
                "function onSessionCreated(session) { return '/no/such/crm/' + session.getRemoteParty(); }");
        System.setProperty(DesktopConnector.class.getName() + ".script", script.getPath());
        // With OPEN, the connector tries to open the path the script returned; the failure is
        // logged as an error.
        System.setProperty(DesktopConnector.class.getName() + ".action", "OPEN");
        // SimpleLayout writes each line as "LEVEL - message", which the startsWith check below
        // relies on.
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
        agentControl.add(new DesktopConnector());
    }

    @Test
    void theScriptResultReachesTheDesktopAction() throws Exception {
        agentControl.command("call 0102030405");
        // The logged path ends with the remote party, showing that the script received the
        // session.
        assertTrue(log.toString().startsWith("ERROR - cannot open /no/such/crm/0102030405 on onSessionCreated ?!"), log.toString());
    }

    @Test
    void aScriptWithoutTheEventsFunctionDoesNothing() throws Exception {
        agentControl.command("call 0102030405");
        // The log is emptied after the call, so only what hangup logs is checked. An empty log
        // means the missing function was skipped without error.
        log.getBuffer().setLength(0);
        agentControl.command("hangup");
        assertEquals("", log.toString());
    }
}
