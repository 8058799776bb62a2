/*
 * Told of each handler's creation and closing, and of each event and command it receives.
 */
package fr.c3t.net;

public interface CommandConnectionHandlerListener {
    void connectionHandlerCreated(ConnectionHandlerEvent event);

    void connectionHandlerClosed(ConnectionHandlerEvent event);

    void eventReceived(CommandConnectionHandlerEvent event);

    void commandReceived(CommandConnectionHandlerEvent event);
}
