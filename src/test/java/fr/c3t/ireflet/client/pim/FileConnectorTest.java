/*
 * Runs FileConnector with its output file in the temp directory. It checks that a call, a
 * qualification and a callback each give one line, and hangup gives none. Each line is a
 * semicolon-separated list of key=value pairs, starting with method, version and date.
 */
package fr.c3t.ireflet.client.pim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.c3t.ireflet.client.agentcontrol.AgentControl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class FileConnectorTest {
    /**
     * This regex matches the day/month/year hour:minute:second timestamps, since their values
     * change from run to run.
     */
    private static final String DATE = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d";

    static {
        System.setProperty(FileConnector.class.getName() + ".outputDirectory", System.getProperty("java.io.tmpdir"));
        System.setProperty(FileConnector.class.getName() + ".outputFile", "FileConnectorTest.log");
        // login becomes the recipient field of the showContact line.
        System.setProperty("login", "agent7");
    }

    @Test
    void writesALineForEachSessionEvent() throws Exception {
        AgentControl agentControl = new AgentControl(new PrintStream(new ByteArrayOutputStream()));
        agentControl.add(new FileConnector());
        agentControl.command("call 0102030405");
        agentControl.setQualification("3", null);
        // Criterion "7" appears as criterionId=7; both time arguments only need to format as
        // timestamps.
        agentControl.setCallBack(0L, "0102030405", "default", 1, "7", 60000L);
        agentControl.command("hangup");

        List<String> lines = Files.readAllLines(new File(System.getProperty("java.io.tmpdir"), "FileConnectorTest.log").toPath());
        // Exactly three lines are expected, so hangup must not append one.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).matches("method=showContact;version=1;date=" + DATE + ";identifier=1;campaignId=1;"
                + "creationTime=\\d+;direction=1;isCTI=true;isVIP=false;isPreview=false;media=phone;priority=0;"
                + "recipient=agent7;sender=0102030405;senderIsUnknown=false;subject="), lines.get(0));
        assertTrue(lines.get(1).matches("method=qualificationSet;version=1;date=" + DATE + ";identifier=1;qualificationId=3"), lines.get(1));
        assertTrue(lines.get(2).matches("method=callBackSet;version=1;date=" + DATE + ";identifier=1;callBackDate=" + DATE
                + ";callBackExpirationDate=" + DATE + ";criterionId=7;campaignId=1"), lines.get(2));
    }
}
