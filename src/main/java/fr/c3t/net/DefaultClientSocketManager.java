package fr.c3t.net;

import fr.c3t.util.DefaultObjectFactory;

import java.net.Socket;

/**
 * Connects to a server, each connection handled by a new connection handler, up to a number
 * open at once.
 */
public class DefaultClientSocketManager extends SocketManager {
    private final String address;
    private final int port;

    public DefaultClientSocketManager(DefaultObjectFactory connectionHandlerFactory, String address, int port,
            int maxConnections) {
        super(connectionHandlerFactory, maxConnections);
        this.address = address;
        this.port = port;
    }

    /** A new connection, its handshake done; {@link #run} starts reading it. */
    public CommandConnectionHandler connect() throws Exception {
        // false marks the connecting side, which echoes the handshake request back.
        return open(new Socket(address, port), false);
    }

    /** Reads the connection on a thread of its own, until it closes. */
    public void run(CommandConnectionHandler connectionHandler) {
        read(connectionHandler, "connection to " + address + ":" + port);
    }
}
