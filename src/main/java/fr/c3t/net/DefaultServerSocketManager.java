/*
 * Listens on a bound server socket and accepts connections one after another on a daemon thread.
 * Each connection is opened as the accepting side, listeners are told of the new handler, and the
 * handler is passed to read. initialize must run before start. stop closes the socket, which makes
 * accept throw and ends the loop.
 */
package fr.c3t.net;

import fr.c3t.util.DefaultObjectFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Accepts connections on an address and port, each handled by a new connection handler, up to a
 * number open at once; tells its listeners of each handler created.
 */
public class DefaultServerSocketManager extends SocketManager {
    private static Logger logger = Logger.getLogger(DefaultServerSocketManager.class);

    private final String name;
    private final int port;
    private final int backlog;
    private final InetAddress bindAddress;
    private final List<CommandConnectionHandlerListener> listeners = new CopyOnWriteArrayList<CommandConnectionHandlerListener>();
    private ServerSocket serverSocket;

    public DefaultServerSocketManager(String name, DefaultObjectFactory connectionHandlerFactory, int port,
            int backlog, int maxConnections, InetAddress bindAddress) {
        super(connectionHandlerFactory, maxConnections);
        this.name = name;
        this.port = port;
        this.backlog = backlog;
        this.bindAddress = bindAddress;
    }

    public void addListener(CommandConnectionHandlerListener listener) {
        listeners.add(listener);
    }

    /** Binds the server socket. */
    public void initialize() throws IOException {
        serverSocket = new ServerSocket();
        // Lets the port be bound again right after a restart while earlier connections linger in
        // TIME_WAIT.
        serverSocket.setReuseAddress(true);
        // A null bind address binds all local addresses. The backlog caps the connections queued
        // before accept takes them.
        serverSocket.bind(new InetSocketAddress(bindAddress, port), backlog);
    }

    /** Accepts connections on a thread of its own until stopped. */
    public void start() {
        Thread thread = new Thread(() -> {
            // A failed accept or open is logged and the loop goes on. After stop, accept throws,
            // and the closed check ends the loop without logging.
            while (!serverSocket.isClosed()) {
                try {
                    accept(serverSocket.accept());
                } catch (Exception e) {
                    if (!serverSocket.isClosed()) {
                        logger.error(name + " cannot accept connection ?!", e);
                    }
                }
            }
        }, name + " server");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept(Socket socket) throws Exception {
        // Runs on the accept thread, so further connections wait until it returns.
        CommandConnectionHandler connectionHandler = open(socket, true);
        // Listeners are told before read is called, so they can add listeners to the new handler
        // first.
        for (CommandConnectionHandlerListener listener : listeners) {
            listener.connectionHandlerCreated(new ConnectionHandlerEvent(connectionHandler));
        }
        read(connectionHandler, name + " connection " + socket.getRemoteSocketAddress());
    }

    /** Stops accepting connections. */
    public void stop() throws IOException {
        serverSocket.close();
    }
}
