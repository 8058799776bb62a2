/*
 * Names the connection handler that was created or closed; it is also the base of the events that
 * carry received messages.
 */
package fr.c3t.net;

public class ConnectionHandlerEvent {
    private final CommandConnectionHandler connectionHandler;

    public ConnectionHandlerEvent(CommandConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    public CommandConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }
}
