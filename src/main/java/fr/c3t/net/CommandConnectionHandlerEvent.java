/*
 * Carries the handler that received a command or event together with the received map, control
 * keys such as command and commandId included.
 */
package fr.c3t.net;

import java.util.Map;

/**
 * A command or an event received, with its whole message.
 */
public class CommandConnectionHandlerEvent extends ConnectionHandlerEvent {
    private final Map<String, String> data;

    public CommandConnectionHandlerEvent(CommandConnectionHandler connectionHandler, Map<String, String> data) {
        super(connectionHandler);
        this.data = data;
    }

    public CommandConnectionHandler getCommandConnectionHandler() {
        return getConnectionHandler();
    }

    public Map<String, String> getData() {
        return data;
    }
}
