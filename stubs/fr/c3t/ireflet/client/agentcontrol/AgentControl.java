/*
 * Stand-in for the agent program, which is not here: it loads the connectors named on its command
 * line, prints each request they make as "agent: <request> <args>", and plays sessions from the
 * lines it reads.
 */
package fr.c3t.ireflet.client.agentcontrol;

import fr.c3t.ireflet.client.pim.Contact;
import fr.c3t.ireflet.client.pim.PimConnector;
import fr.c3t.ireflet.server.services.campaign.Campaign;
import fr.c3t.ireflet.server.services.session.CallBack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class AgentControl {
    private final PrintStream out;
    private final List<PimConnector> connectors = new LinkedList<PimConnector>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Campaign> campaigns = new HashMap<String, Campaign>();
    private final Provider provider = new Provider(this);
    private Session current;

    public AgentControl(PrintStream out) {
        this.out = out;
    }

    /**
     * Arguments: the connector classes. Lines read: call remoteParty [direction] [campaign]
     * [callingAgent], hangup, transfer, contacts [criterion], quit.
     */
    public static void main(String[] args) throws Exception {
        main(args, line -> false);
    }

    /** As main, but the lines that other takes (answering true) do not reach the agent. */
    public static void main(String[] args, Predicate<String> other) throws Exception {
        AgentControl agentControl = new AgentControl(System.out);
        for (String name : args) {
            agentControl.add((PimConnector) Class.forName(name).getDeclaredConstructor().newInstance());
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            try {
                if (!other.test(line)) {
                    agentControl.command(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        agentControl.stop();
    }

    /** Hands itself to the connector and starts it. */
    public void add(PimConnector connector) throws Exception {
        connector.setAgentControl(this);
        connector.start();
        connectors.add(connector);
    }

    public void stop() throws Exception {
        for (PimConnector connector : connectors) {
            connector.stop();
        }
    }

    public void command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("call")) {
            String campaign = words.length > 3 ? words[3] : "default";
            current = new Session(this, sessions.size() + 1, words.length > 1 ? words[1] : "",
                    words.length > 2 ? Integer.parseInt(words[2]) : 1, getCampaign(campaign),
                    words.length > 4 ? words[4] : null);
            sessions.put(current.getIdAsString(), current);
            for (PimConnector connector : connectors) {
                connector.onSessionCreated(current);
            }
        } else if (words[0].equals("hangup") && current != null) {
            for (PimConnector connector : connectors) {
                connector.onSessionDestroyed(current);
            }
            current = null;
        } else if (words[0].equals("transfer") && current != null) {
            for (PimConnector connector : connectors) {
                out.println(connector.getClass().getSimpleName() + " canTransfer " + connector.canTransfer());
            }
            for (PimConnector connector : connectors) {
                connector.callTransfered(new SessionEvent(current));
            }
        } else if (words[0].equals("contacts")) {
            for (PimConnector connector : connectors) {
                for (Contact contact : connector.getContacts(words.length > 1 ? words[1] : null)) {
                    out.println(contact);
                }
            }
        } else if (!words[0].isEmpty()) {
            out.println("unknown or out of place: " + line);
        }
    }

    void print(String request, Object... args) {
        StringBuilder sb = new StringBuilder("agent: ").append(request);
        for (Object arg : args) {
            sb.append(' ').append(arg);
        }
        out.println(sb);
    }

    private Campaign getCampaign(String name) {
        if (!campaigns.containsKey(name)) {
            campaigns.put(name, new Campaign(campaigns.size() + 1, name));
        }
        return campaigns.get(name);
    }

    /** The session of that id, or the current one for a null id; fails where there is none. */
    private Session session(String sessionId) {
        Session session = getSession(sessionId);
        if (session == null) {
            throw new IllegalArgumentException("no session " + sessionId);
        }
        return session;
    }

    public String getLogin() {
        return System.getProperty("login");
    }

    public int getId() {
        return Integer.getInteger("id", 0);
    }

    public Session getSession(String sessionId) {
        return sessionId == null ? current : sessions.get(sessionId);
    }

    public Provider getProvider() {
        return provider;
    }

    public void makeCall(String recipient) {
        print("makeCall", recipient);
    }

    public void answerCall() {
        print("answerCall");
    }

    public void dropCall() {
        print("dropCall");
    }

    public void toggleHold() {
        print("toggleHold");
    }

    public void transfer() {
        print("transfer");
    }

    public void blindTransfer(String recipient) {
        print("blindTransfer", recipient);
    }

    public void transferToExternal(String recipient, int timeout, String file) {
        print("transferToExternal", recipient, timeout, file);
    }

    public void disconnectAgent() {
        print("disconnectAgent");
    }

    public void setQualification(String qualification, String sessionId) {
        print("setQualification", qualification, sessionId);
        session(sessionId).setQualification(Integer.parseInt(qualification));
    }

    public void setAction(String action, String sessionId) {
        print("setAction", action, sessionId);
        session(sessionId).getRemoteSession().getActions().add(Integer.valueOf(action));
    }

    public void showQualificationDialog(String sessionId) {
        print("showQualificationDialog", sessionId);
    }

    public String getContextValue(String key, String sessionId) {
        print("getContextValue", key, sessionId);
        return session(sessionId).getContext().get(key);
    }

    public void setContextValue(String key, String value, String sessionId) {
        print("setContextValue", key, value, sessionId);
        session(sessionId).getContext().put(key, value);
    }

    /** Sets the callback of the current session. */
    public void setCallBack(long date, String recipient, String campaign, int priority,
            String criterion, long expiration) {
        print("setCallBack", date, recipient, campaign, priority, criterion, expiration);
        session(null).getRemoteSession().setCallBack(
                new CallBack(date, getCampaign(campaign), criterion, expiration));
    }

    public void createCallBack(long date, String recipient, String campaign, int priority,
            String criterion, long expiration) {
        print("createCallBack", date, recipient, campaign, priority, criterion, expiration);
    }
}
