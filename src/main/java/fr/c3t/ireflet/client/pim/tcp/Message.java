package fr.c3t.ireflet.client.pim.tcp;

import java.util.Map;

/**
 * This class contains all TCP message keywords.<br>
 * The TCPConnectionHandler uses a simple map to serialize/unserialize these messages.
 * Thus data types are not enforced at compile time but must be enforced at runtime at the end points
 * of communication between iReflet and the client module.
 *
 */
class Message {

    /** All parameter keys used in messages. */
    public enum Parameter {COMMAND, EVENT, KEY, VALUE, RESULT, SESSION_ID, DATE, RECIPIENT, CAMPAIGN, PRIORITY,
                                   CRITERION, EXPIRATION, QUALIFICATION, ACTION, REMOTE_PARTY, INCOMING, TIMEOUT, FILE};
    /** Commands from iReflet to client. */
    public enum APICommand {CAN_TRANSFER};
    /** Commands from client to iReflet. */
    public enum ClientCommand {CREATE_CALL_BACK, GET_CONTEXT_VALUE, MAKE_CALL, SEND_MESSAGE, SET_ACTION,
                                   SET_CALL_BACK, SET_CONTEXT_VALUE, SET_QUALIFICATION, SHOW_QUALIFICATION_DIALOG,
                               BLIND_TRANSFER, TRANSFER_TO_EXTERNAL, TRANSFER, DISCONNECT_AGENT,
                               ANSWER_CALL, TOGGLE_HOLD, DROP_CALL, GET_CURRENT_SESSION_ID};
    /** Events from iReflet to client. */
    public enum APIEvent {SESSION_CREATED, SESSION_DESTROYED, CALL_TRANSFER_INITIATED, CALL_TRANSFER_COMPLETED};

    private Map<String, String> map;

    /**
     * The map is used as given, and every lookup goes through it, so changes to it show through
     * this message.
     */
    Message(Map<String, String> map) {
        this.map = map;
    }

    public ClientCommand getClientCommand() {
        // A missing "command" entry throws NullPointerException and an unknown name throws
        // IllegalArgumentException; callers must catch both.
        return ClientCommand.valueOf(map.get("command"));
    }

    public APICommand getAPICommand() {
        return APICommand.valueOf(map.get("command"));
    }

    public String getCommandId() {
        return map.get("commandId");
    }

    public APIEvent getAPIEvent() {
        return APIEvent.valueOf(map.get("event"));
    }

    /**
     * The key is looked up by its toString(), so Parameter.SESSION_ID reads the entry
     * "SESSION_ID".
     */
    public String get(Object key) {
        return map.get(key.toString());
    }

    public int getInt(Object key) {
        // A missing or non-numeric value throws NumberFormatException, as it does in getLong.
        return Integer.valueOf(map.get(key.toString()));
    }

    public long getLong(Object key) {
        return Long.valueOf(map.get(key.toString()));
    }

    /**
     * Never throws: a missing value or any text other than "true" (any case) gives false.
     */
    public boolean getBoolean(Object key) {
        return Boolean.valueOf(map.get(key.toString()));
    }

}
