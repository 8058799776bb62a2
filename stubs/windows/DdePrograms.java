/*
 * Stand-in for the Windows programs that the DDE connectors talk to, which are not here: GoldMine
 * (a contact file in memory), MSACCESS and ServiceCenter, each printing what reaches it as
 * "<program>: <topic> <item>", and another program that drives the agent's DDE service from typed
 * lines. They are services and clients of the in-process DDE stand-in, so they run in the agent's
 * JVM, beside the agent stand-in.
 */
package windows;

import com.jniwrapper.win32.dde.DdeClient;
import com.jniwrapper.win32.dde.DdeException;
import com.jniwrapper.win32.dde.DdeItem;
import com.jniwrapper.win32.dde.DdeResponse;
import com.jniwrapper.win32.dde.DdeServiceEventAdapter;

import fr.c3t.ireflet.client.agentcontrol.AgentControl;
import fr.c3t.ireflet.client.pim.DDEUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DdePrograms {
    private static final long TIMEOUT = 5000;

    /** Accepts every conversation and processes each execution; printOpening: prints each topic opened. */
    static class Program extends DdeServiceEventAdapter {
        private final String name;
        private final boolean printOpening;

        Program(String name, boolean printOpening) {
            this.name = name;
            this.printOpening = printOpening;
        }

        public boolean beforeConnect(String topic, boolean sameApplication) {
            if (printOpening) {
                print(topic);
            }
            return true;
        }

        public DdeResponse execute(String topic, String item) {
            print(topic + " " + item);
            return DdeResponse.PROCESSED;
        }

        void print(String what) {
            System.out.println(name + ": " + what);
        }
    }

    /**
     * GoldMine's contact file: records of Contact, Phone1, Phone2, Phone3, one of them current.
     * Requests: the current record's fields (&Contact, ...) and its DDE commands ([CallerID(...)],
     * [Open(...)], [Append(...)], [Replace(...)], [RecordObj(...)], [Unlock(...)], [Close(...)]),
     * answered as C strings.
     */
    static class GoldMine extends Program {
        private static final List<String> FIELDS = Arrays.asList("Contact", "Phone1", "Phone2", "Phone3");
        private static final Pattern COMMAND = Pattern.compile("\\[(\\w+)\\((.*)\\)\\]");
        private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|[^,\\s\"]+");
        private final List<String[]> records = new ArrayList<String[]>();
        private String[] current, appended;

        GoldMine() {
            super("GoldMine", false);
        }

        /** Adds a record of these fields, the others empty; answers its id. */
        synchronized String append(String... fields) {
            appended = new String[FIELDS.size()];
            Arrays.fill(appended, "");
            System.arraycopy(fields, 0, appended, 0, Math.min(fields.length, appended.length));
            records.add(appended);
            return String.valueOf(records.size());
        }

        synchronized void goTo(String id) {
            current = records.get(Integer.parseInt(id) - 1);
        }

        public synchronized byte[] requestData(String topic, DdeItem item) {
            print(topic + " " + item.getName());
            String answer = answer(item.getName());
            return answer == null ? null : (answer + "\0").getBytes();
        }

        private String answer(String item) {
            if (item.startsWith("&")) {
                int field = FIELDS.indexOf(item.substring(1));
                return current == null || field < 0 ? null : current[field];
            }
            Matcher command = COMMAND.matcher(item);
            if (!command.matches()) {
                return null;
            }
            List<String> arguments = new ArrayList<String>();
            Matcher argument = ARGUMENT.matcher(command.group(2));
            while (argument.find()) {
                arguments.add(argument.group(1) != null ? argument.group(1) : argument.group());
            }
            switch (command.group(1)) {
            case "CallerID":
                for (String[] record : records) {
                    if (Arrays.asList(record).subList(1, record.length).contains(arguments.get(0))) {
                        current = record;
                        return "0";
                    }
                }
                return "2";
            case "Open":
                return "1";
            case "Append":
                return append();
            case "Replace":
                int field = FIELDS.indexOf(arguments.get(1));
                if (appended == null || field < 0) {
                    return null;
                }
                appended[field] = arguments.get(2);
                return "0";
            case "RecordObj":
                if (arguments.get(0).equals("Goto")) {
                    goTo(arguments.get(1));
                }
                return "0";
            case "Unlock":
            case "Close":
                return "0";
            default:
                return null;
            }
        }
    }

    /**
     * Arguments: the connector classes, as AgentControl's. Lines read: goldmine
     * contact;phone1;phone2;phone3 (a GoldMine record, made current), execute or request
     * application topic item (another program's DDE conversation), and the agent's lines.
     */
    public static void main(String[] args) throws Exception {
        final GoldMine goldMine = new GoldMine();
        DDEUtil.setDDEService("GoldMine", null, null, goldMine);
        DDEUtil.setDDEService(DDEUtil.ACCESS_DDE_SERVICE_NAME, null, null, new Program("MSACCESS", true));
        DDEUtil.setDDEService("ServiceCenter", null, null, new Program("ServiceCenter", false));
        AgentControl.main(args, line -> {
            String[] words = line.trim().split("\\s+", 4);
            if (words[0].equals("goldmine") && words.length > 1) {
                goldMine.goTo(goldMine.append(line.trim().substring(words[0].length()).trim().split(";", -1)));
            } else if ((words[0].equals("execute") || words[0].equals("request")) && words.length > 2) {
                System.out.println(converse(words[0].equals("request"), words[1], words[2],
                        words.length > 3 ? words[3] : ""));
            } else {
                return false;
            }
            return true;
        });
    }

    /** Executes or requests the item in a conversation with that application on that topic; answers what to print. */
    private static String converse(boolean request, String application, String topic, String item) {
        DdeClient client = new DdeClient(application, topic);
        try {
            client.connect();
            if (request) {
                return new String(client.get(new DdeItem(item), TIMEOUT)).replace("\0", "");
            }
            client.execute(item, TIMEOUT);
            return "executed";
        } catch (DdeException e) {
            return e.getMessage();
        } finally {
            DDEUtil.disconnectDde(client);
        }
    }
}
