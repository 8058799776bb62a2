/*
 * Tests CsvPabConnector on a semicolon-separated file in the temp directory. Contacts are listed
 * through the agent's contacts command and their numbers are normalised. The file is then
 * rewritten, and the command is polled until the connector shows the new content.
 */
package fr.c3t.ireflet.client.pab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.c3t.ireflet.client.agentcontrol.AgentControl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CsvPabConnectorTest {
    private static final File CSV = new File(System.getProperty("java.io.tmpdir"), "CsvPabConnectorTest.csv");

    static {
        String csv = CsvPabConnector.class.getName();
        System.setProperty(csv + ".path", CSV.getPath());
        System.setProperty(csv + ".lastName.columnIndex", "0");
        System.setProperty(csv + ".firstName.columnIndex", "1");
        // Two phone columns give up to two contacts per row, and an empty or absent cell gives
        // none. The third row yields one number, and the last row only its mobile.
        System.setProperty(csv + ".phoneNumber.columnIndexes", "2, 3");
        // Without this, the header row would be listed as a contact.
        System.setProperty(csv + ".ignoreFirstLine", "true");
        // The leading + becomes 00 before the non-digits are stripped, so "+33 1 23 45" gives
        // "003312345".
        System.setProperty(PabConnector.class.getName() + ".replacePlusBy00", "true");
        System.setProperty(PabConnector.class.getName() + ".extractNumber", "true");
    }

    @Test
    void listsOneContactPerNumberAndRereadsTheEditedFile() throws Exception {
        Files.writeString(CSV.toPath(), "last;first;office;mobile\n"
                + "Dupont;Jean;+33 1 23 45;06 01 02\n"
                + "Martin;Anne;01.02.03\n"
                + "Durand;Paul;;+33 6 11\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AgentControl agentControl = new AgentControl(new PrintStream(out, true));
        agentControl.add(new CsvPabConnector());

        agentControl.command("contacts");
        assertEquals("Jean Dupont <003312345>\nJean Dupont <060102>\nAnne Martin <010203>\n"
                + "Paul Durand <0033611>\n", out.toString());

        Files.writeString(CSV.toPath(), "last;first;office;mobile\nLeroy;Luc;04 05;\n");
        // The modification time is moved two seconds ahead, so it surely differs from the first
        // write's time even where the file system keeps coarse timestamps.
        CSV.setLastModified(CSV.lastModified() + 2000);
        // The reload is not immediate, so the command is repeated every half second for up to 75
        // seconds. The output is cleared each time, until only the new row is printed.
        long end = System.currentTimeMillis() + 75000;
        do {
            Thread.sleep(500);
            out.reset();
            agentControl.command("contacts");
        } while (!out.toString().equals("Luc Leroy <0405>\n") && System.currentTimeMillis() < end);
        assertEquals("Luc Leroy <0405>\n", out.toString());
    }
}
