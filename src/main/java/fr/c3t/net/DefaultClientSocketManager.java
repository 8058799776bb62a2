package fr.c3t.net;

import fr.c3t.util.DefaultObjectFactory;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connects to a server, each connection handled by a new connection handler, up to a number
 * open at once.
 */
public class DefaultClientSocketManager {
    private final DefaultObjectFactory connectionHandlerFactory;
    private final String address;
    private final int port;
    private final int maxConnections;
    private final List<CommandConnectionHandler> connectionHandlers = new CopyOnWriteArrayList<CommandConnectionHandler>();

    public DefaultClientSocketManager(DefaultObjectFactory connectionHandlerFactory, String address, int port,
            int maxConnections) {
        this.connectionHandlerFactory = connectionHandlerFactory;
        this.address = address;
        this.port = port;
        this.maxConnections = maxConnections;
    }

    /** A new connection, its handshake done; {@link #run} starts reading it. */
    public CommandConnectionHandler connect() throws Exception {
        connectionHandlers.removeIf(CommandConnectionHandler::isClosed);
        if (connectionHandlers.size() >= maxConnections) {
            throw new IOException(maxConnections + " connection(s) open to " + address + ":" + port);
        }
        CommandConnectionHandler connectionHandler = (CommandConnectionHandler) connectionHandlerFactory.newInstance();
        connectionHandler.open(new Socket(address, port), false);
        connectionHandlers.add(connectionHandler);
        return connectionHandler;
    }

    /** Reads the connection on a thread of its own, until it closes. */
    public void run(final CommandConnectionHandler connectionHandler) {
        Thread thread = new Thread(() -> connectionHandler.read(), "connection to " + address + ":" + port);
        thread.setDaemon(true);
        thread.start();
    }

    /** Closes the open connections. */
    public void dispose() {
        for (CommandConnectionHandler connectionHandler : connectionHandlers) {
            connectionHandler.close();
        }
    }

    /** The first open connection, or null. */
    public CommandConnectionHandler getFirstConnectionHandler() {
        for (CommandConnectionHandler connectionHandler : connectionHandlers) {
            if (!connectionHandler.isClosed()) {
                return connectionHandler;
            }
        }
        return null;
    }
}
