/*
 * Registers three DDE peers in this JVM, each recording what it is sent, then adds three DDE
 * connectors to one shared AgentControl whose output is captured. Tests drive calls through agent
 * commands and through DDE clients of the agent's Mediapanel service. They check the captured
 * output and each peer's record. The agent, its output and the peers are static, so state carries
 * from test to test: assertions search the output with contains, and a peer's list is cleared
 * before the requests a test inspects.
 */
package fr.c3t.ireflet.client.pim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jniwrapper.win32.dde.DdeClient;
import com.jniwrapper.win32.dde.DdeException;
import com.jniwrapper.win32.dde.DdeItem;
import com.jniwrapper.win32.dde.DdeResponse;
import com.jniwrapper.win32.dde.DdeServiceEventAdapter;

import fr.c3t.ireflet.client.agentcontrol.AgentControl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent with the DDE connectors, and GoldMine, Access and ServiceCenter played by peers of
 * the same JVM.
 */
class DdeConnectorsTest {
    /**
     * This is the common start of every execute item the access peer records: the database path
     * set below, followed by SQL SELECT.
     */
    private static final String ACCESS_SQL = "C:\\crm.mdb; SQL SELECT ";
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * There is one agent for all tests, so a session opened by one test may still be current in
     * the next.
     */
    private static final AgentControl agentControl = new AgentControl(new PrintStream(out, true));
    private static Peer access, serviceCenter, goldMine;

    /** Records what it is asked; answers a request with the value of the first prefix it starts with, else 0. */
    static class Peer extends DdeServiceEventAdapter {
        /**
         * A copy-on-write list lets DDE callbacks record while the test thread reads or clears the
         * list.
         */
        final List<String> seen = new CopyOnWriteArrayList<String>();
        /**
         * Entries come in flattened pairs: an even index holds an item-name prefix, and the next
         * index holds its answer.
         */
        final String[] answers;

        Peer(String name, String... answers) {
            this.answers = answers;
            DDEUtil.setDDEService(name, null, null, this);
        }

        /**
         * Every conversation is accepted and its topic recorded, which is why "Actions" entries
         * appear in the ServiceCenter peer's list.
         */
        public boolean beforeConnect(String topic, boolean sameApplication) {
            seen.add(topic);
            return true;
        }

        public DdeResponse execute(String topic, String item) {
            seen.add(topic + " " + item);
            return DdeResponse.PROCESSED;
        }

        public byte[] requestData(String topic, DdeItem item) {
            seen.add(topic + " " + item.getName());
            String answer = "0";
            // The pairs are walked from last to first, and each match overwrites the answer, so
            // the first matching prefix in the array wins. For example "&Phone1" gives its number,
            // and an unmatched item keeps "0".
            for (int i = answers.length - 2; i >= 0; i -= 2) {
                answer = item.getName().startsWith(answers[i]) ? answers[i + 1] : answer;
            }
            // The answer is NUL-terminated, as DDE text data is.
            return (answer + "\0").getBytes();
        }
    }

    @BeforeAll
    static void startAgentAndPeers() throws Exception {
        System.setProperty("fr.c3t.ireflet.client.agent.pim.AccessDDEConnector.accessPath", "C:\\crm.mdb");
        // Lets the GoldMine connector create a record for an unknown caller, as the last test
        // expects.
        System.setProperty("fr.c3t.ireflet.client.agent.pim.goldmine.createIfNotFound", "true");
        // login and id come back as the first two values of the setSessionInfo request the access
        // peer records.
        System.setProperty("login", "agent7");
        System.setProperty("id", "7");
        access = new Peer("MSACCESS");
        serviceCenter = new Peer("ServiceCenter");
        // "[CallerID" answers 2, "[Open(" answers 7 and "[Append(" answers 42. Record 7 and 42
        // then reappear in the Replace and RecordObj Goto requests checked in the last test.
        goldMine = new Peer("GoldMine", "&Phone1", "0102030405", "&Phone2", "0601020304", "&Phone3", "0499",
                "&Contact", "Jean Dupont", "[CallerID", "2", "[Open(", "7", "[Append(", "42");
        agentControl.add(new AccessDDEConnector());
        agentControl.add(new HPServiceCenterDDEConnector());
        agentControl.add(new GoldMineConnector());
    }

    /**
     * Opens a conversation with the agent's Mediapanel service on the given topic, on which the
     * tests then execute or request.
     */
    private static DdeClient connect(String topic) throws DdeException {
        DdeClient client = new DdeClient("Mediapanel", topic);
        client.connect();
        return client;
    }

    @Test
    void theServiceHandsEachTopicToTheAgent() throws Exception {
        agentControl.command("call 0601020304");
        // The session id from this call goes after the "|" in the qualification, action and dialog
        // items.
        String id = agentControl.getSession(null).getIdAsString();
        // Each item packs its arguments separated by "|", and the agent logs them separated by
        // spaces. For example, setContextValue "k|v" is logged as "setContextValue k v null".
        for (String[] topicItem : new String[][] {{"doMakeCall", "0102030405"}, {"setContextValue", "k|v"},
                {"setQualification", "3|" + id}, {"setAction", "2|" + id}, {"showQualificationDialog", id},
                {"sendMessage", "hello|0601"}, {"createCallback", "01/12/2026 10:00:00|0601|default|1"},
                {"setCallback", "01/12/2026 10:00:00|0601|default|1|crit|60000"}}) {
            connect(topicItem[0]).execute(topicItem[1], 1000);
        }
        assertEquals("v", new String(connect("getContextValue").get(new DdeItem("k"), 1000)));
        // Callback requests are matched by their prefix only; the rest of their logged line is not
        // asserted.
        for (String request : new String[] {"makeCall 0102030405", "setContextValue k v null",
                "setQualification 3 " + id, "setAction 2 " + id, "showQualificationDialog " + id,
                "sendMessage hello 0601", "createCallBack ", "setCallBack ", "getContextValue k null"}) {
            assertTrue(out.toString().contains("agent: " + request), request);
        }
        // The list is cleared so that its first entry is the request triggered by refresh.
        access.seen.clear();
        connect("refresh").execute("", 1000);
        // Refresh makes the access connector show the current caller, whose number comes from the
        // call above.
        assertTrue(access.seen.get(0).startsWith(ACCESS_SQL + "showContact(\"0601020304\""), access.seen.toString());
        // Hangup sends the qualification, action and callback that were set earlier over DDE, with
        // qualification 3, action 2 and criterion "crit".
        agentControl.command("hangup");
        assertTrue(access.seen.contains(ACCESS_SQL + "setQualification(\"qualification 3\",\"3\") FROM T_Cible;"));
        assertTrue(access.seen.contains(ACCESS_SQL + "setAction(\"action 2\",\"2\") FROM T_Cible;"));
        assertTrue(access.seen.contains(ACCESS_SQL + "setCallBack(\"01/12/2026 10:00:00\",\"crit\",\"default\") FROM T_Cible;"));
    }

    @Test
    void aMalformedCallbackIsNotProcessed() throws Exception {
        // "tomorrow" is not a date, so the callback is refused and the client's execute throws
        // DdeException.
        assertThrows(DdeException.class, () -> connect("setCallback").execute("tomorrow|0601|default|1", 1000));
    }

    @Test
    void accessIsToldOfTheSessionAndItsQualification() throws Exception {
        agentControl.command("call 0102030405");
        String id = agentControl.getSession(null).getIdAsString();
        agentControl.command("hangup");
        assertTrue(access.seen.contains(ACCESS_SQL + "showContact(\"0102030405\",\"\",\"" + id + "\",\"1\") FROM T_Cible;"));
        assertTrue(access.seen.contains(ACCESS_SQL + "setSessionInfo(\"agent7\",\"7\",\"0102030405\",\"default\",\"\") FROM T_Cible;"));
        // With no qualification set during the call, hangup reports qualification 0.
        assertTrue(access.seen.contains(ACCESS_SQL + "setQualification(\"qualification 0\",\"0\") FROM T_Cible;"));
    }

    @Test
    void serviceCenterReceivesTheDottedNumber() throws Exception {
        serviceCenter.seen.clear();
        agentControl.command("call 0123456789");
        // The call without a number produces no interaction, so only two pairs are expected.
        agentControl.command("call");
        agentControl.command("call 0655");
        // Each interaction first opens an "Actions" conversation. A ten-digit number is sent in
        // dotted pairs, while a four-digit one is sent unchanged.
        assertEquals(List.of("Actions", "Actions [SystemEvent(\"ReceiveInteraction\" \"Phone\" \"01.23.45.67.89\")]",
                "Actions", "Actions [SystemEvent(\"ReceiveInteraction\" \"Phone\" \"0655\")]"), serviceCenter.seen);
    }

    @Test
    void goldMineListsItsContactAndCreatesAnUnknownCaller() throws Exception {
        agentControl.command("contacts");
        // Gives one contact per phone item the goldMine peer answers, all under the name its
        // "&Contact" answer gives.
        assertTrue(out.toString().contains("Jean Dupont <0102030405>\nJean Dupont <0601020304>\nJean Dupont <0499>\n"));
        goldMine.seen.clear();
        agentControl.command("call 0655443322");
        String replace = "DATA [Replace(7,\"Phone1\",\"0655443322\")]";
        // The record is created asynchronously, so the test polls for up to five seconds until
        // Replace is recorded with a RecordObj Goto after it.
        long end = System.currentTimeMillis() + 5000;
        while ((goldMine.seen.indexOf(replace) < 0
                || goldMine.seen.lastIndexOf("DATA [RecordObj(Goto, 42)]") < goldMine.seen.indexOf(replace))
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        List<String> seen = goldMine.seen;
        assertTrue(seen.indexOf("DATA [CallerID(\"0655443322\",\"\",2)]") >= 0, seen.toString());
        // The order checked is: the caller lookup, then the number written into record 7, then the
        // Goto on record 42.
        assertTrue(seen.indexOf("DATA [CallerID(\"0655443322\",\"\",2)]") < seen.indexOf(replace)
                && seen.indexOf(replace) < seen.lastIndexOf("DATA [RecordObj(Goto, 42)]"), seen.toString());
    }
}
