package fr.c3t.net;

import fr.c3t.util.DefaultObjectFactory;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the server and client socket managers share: connection handlers made by a factory, up
 * to a number open at once, each read on a thread of its own.
 */
abstract class SocketManager {
    private final DefaultObjectFactory connectionHandlerFactory;
    private final int maxConnections;
    private final List<CommandConnectionHandler> connectionHandlers = new CopyOnWriteArrayList<CommandConnectionHandler>();

    SocketManager(DefaultObjectFactory connectionHandlerFactory, int maxConnections) {
        this.connectionHandlerFactory = connectionHandlerFactory;
        this.maxConnections = maxConnections;
    }

    /** A new handler of the socket, its handshake done; the socket is closed past the number. */
    CommandConnectionHandler open(Socket socket, boolean accepting) throws Exception {
        // Closed handlers are pruned first, so the limit counts live connections only and closed
        // ones never hold a slot.
        connectionHandlers.removeIf(CommandConnectionHandler::isClosed);
        if (connectionHandlers.size() >= maxConnections) {
            // The refused socket is closed here, so the caller no longer owns it once the
            // exception is thrown.
            socket.close();
            throw new IOException(maxConnections + " connection(s) open already");
        }
        CommandConnectionHandler connectionHandler = (CommandConnectionHandler) connectionHandlerFactory.newInstance();
        connectionHandler.open(socket, accepting);
        // Listed only after its handshake succeeds; an open that throws leaves the list unchanged.
        connectionHandlers.add(connectionHandler);
        return connectionHandler;
    }

    /** Reads the connection on a thread of its own, until it closes. */
    void read(final CommandConnectionHandler connectionHandler, String threadName) {
        Thread thread = new Thread(() -> connectionHandler.read(), threadName);
        // Daemon, so a reader blocked on its socket does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** Closes the open connections. */
    public void dispose() {
        // The copy-on-write list is iterated over a snapshot, so handlers added or removed
        // meanwhile cause no ConcurrentModificationException.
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
