package fr.c3t.ireflet.client.pim.tcp;

import fr.c3t.component.Startable;
import fr.c3t.net.CommandConnectionHandler;
import fr.c3t.net.CommandConnectionHandlerEvent;
import fr.c3t.net.CommandConnectionHandlerListener;
import fr.c3t.net.CommandExecutionException;
import fr.c3t.net.ConnectionHandlerEvent;
import fr.c3t.net.DefaultClientSocketManager;
import fr.c3t.net.DefaultServerSocketManager;
import fr.c3t.util.DefaultObjectFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class makes the link between all commands/events between iReflet and the client module.
 * It also defines the rules for opening the communication channel: the server binds on a port and
 * clients just connect to the server. If a client doesn't find the server; it will periodically
 * retry until it manages to find it.<br>
 * Two properties are available:
 * <ul>
 * <li>fr.c3t.ireflet.client.pim.tcp.TCPConnectionManager.port : port to communicate between the server and the client. Default value: 12200</li>
 * <li>fr.c3t.ireflet.client.pim.tcp.TCPConnectionManager.address : address used by the server socket to bind and by the client sockets to connect to. Default value: localhost</li>
 * </ul>
 *
 */
class TCPConnectionManager implements Startable, CommandConnectionHandlerListener {
    private static Logger logger = Logger.getLogger(TCPConnectionManager.class);
    /**
     * Private protocol for handshaking between communication end-points.
     */
    private static final String HAND_SHAKE_MESSAGE = "TCPConnector 1.0";
    /**
     * Property to customize the port where to connect client sockets or where to bind the server socket.
     */
    private static final String PORT_PROPERTY = TCPConnectionManager.class.getName() + ".port";
    /**
     * Property to customize the address where to connect client sockets or where to bind the server socket.
     */
    private static final String ADDRESS_PROPERTY = TCPConnectionManager.class.getName() + ".address";
    /**
     * Default port for the server socket and the client sockets.
     */
    private static final int DEFAULT_PORT = 12200;

    /**
     * Complete loosely-coupling between callback object and the tcp connection manager through this event listener.
     */
    public static interface Listener {
        int executeCommand(Message command, Map<Object, Object> result);
        void eventReceived(Message event);
    }
    private Listener listener;

    /**
     * Volatile because stop() writes it while the reconnect thread reads it.
     */
    private volatile boolean alive = true;
    private boolean serverSide;
    private int port;
    private String address;
    private DefaultServerSocketManager serverSocketManager;
    private DefaultClientSocketManager clientSocketManager;

    /**
     * Create the TCP connection manager and make a server or a client.
     * @param listener callback object to receive commands (will execute commands and possibly send back informational messages in the map result)
     * @param serverSide true for instance server mode, false for instance client mode
     */
    public TCPConnectionManager(Listener listener, boolean serverSide) {
        this.listener = listener;
        this.serverSide = serverSide;
        // A missing or non-numeric port property falls back to 12200.
        this.port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        this.address = System.getProperty(ADDRESS_PROPERTY, "localhost");
    }

    /** Start the server socket manager (if server-side) or start trying to connect the client socket manager (if client-side) */
    public void start() throws Exception {
        // Both ends build their handlers from this factory, so they share the handshake defined in
        // MyConnectionHandler.
        DefaultObjectFactory myConnectionHandlerFactory = new DefaultObjectFactory(MyConnectionHandler.class);
        if (serverSide) {
            this.serverSocketManager = new DefaultServerSocketManager("TCPConnector", myConnectionHandlerFactory,
                    this.port, 1, 1, InetAddress.getByName(this.address));
            // Registered before initialize() and start(), so the creation of the first handler is
            // not missed.
            this.serverSocketManager.addListener(this);
            this.serverSocketManager.initialize();
            this.serverSocketManager.start();
        }
        else {
            this.clientSocketManager = new DefaultClientSocketManager(myConnectionHandlerFactory,
                    this.address, this.port, 1);
            // Returns at once and connects on a background thread, so start() does not block while
            // the server is absent.
            this.connectClient();
        }
        logger.info("started as " + (this.serverSide? "server" : "client"));
    }

    /** Stop whatever you are */
    public void stop() throws Exception {
        // Cleared before dispose, so reconnect threads started by the resulting closes end without
        // connecting again.
        this.alive = false;
        if (this.serverSocketManager != null) {
            this.serverSocketManager.stop();
            this.serverSocketManager.dispose();
        }
        if (this.clientSocketManager != null) this.clientSocketManager.dispose();
    }

    /** The client will try to connect again when the connection handler is closed, until it is stopped */
    public void connectionHandlerClosed(ConnectionHandlerEvent event) {
        // The server side just waits for a client to come back; only clients reconnect.
        if (!this.serverSide) {
            this.connectClient();
        }
    }

    /** Just like anybody, we want to be notified of events/commands that come on the connection handler */
    public void connectionHandlerCreated(ConnectionHandlerEvent event) {
        // Every new handler reports to this object, which is how commandReceived and eventReceived
        // get called.
        event.getConnectionHandler().addListener(this);
    }

    /** not used */
    public void connectionHandlerDataReceived(ConnectionHandlerEvent event) {
    }

    /** Forward an event received by the connection handler to the listener interested in intercommunication */
    public void eventReceived(CommandConnectionHandlerEvent event) {
        this.listener.eventReceived(new Message(event.getData()));
    }

    /** Send back the reply produced by receiver of the command */
    public void commandReceived(CommandConnectionHandlerEvent event) {
        // The listener fills this map, and it goes back as the reply data together with the error
        // code.
        Map<Object, Object> map = new HashMap();
        Message message = new Message(event.getData());
        int errorCode = this.listener.executeCommand(message, map);
        try {
            // The reply carries the request's "commandId" so the sender can match it to its
            // command.
            event.getCommandConnectionHandler().sendCommandReply(message.getCommandId(), errorCode, null, map);
        }
        catch (IOException e) {
            logger.error("cannot send command reply ?!", e);
        }
    }

    /** The client socket is not necessarily connected, neither is its connection handler */
    public boolean isConnected() {
        return this.getConnectionHandler() != null;
    }

    /** Send a command to the remote party and return its reply, or null if it could not be sent or failed */
    public Message sendCommand(Object command, Object... data) {
        // When no handler is connected, nothing is sent and null is returned without logging.
        CommandConnectionHandler handler = this.getConnectionHandler();
        if (handler != null) {
            try {
                // data holds alternating keys and values, e.g. (Parameter.KEY, "k",
                // Parameter.SESSION_ID, "7") gives {KEY=k, SESSION_ID=7}.
                return new Message(handler.sendCommand(command.toString(), toMap(data)));
            }
            catch (IOException e) {
                logger.error("cannot send command " + command + " ?!", e);
            }
            catch (CommandExecutionException e) {
                logger.error("command " + command + " failed ?!", e);
            }
        }
        return null;
    }

    /** Send a message to a receiver/remote party with no waiting for reply */
    public void sendEvent(Object event, Object... data) {
        // Without a connected handler the event is dropped silently.
        CommandConnectionHandler handler = this.getConnectionHandler();
        if (handler != null) {
            try {
                handler.sendEvent(event.toString(), toMap(data));
            }
            catch (Exception e) {
                logger.error("cannot send event ?!", e);
            }
        }
    }

    /** simple method to create a Map for a more computer-friendly format to send the same data */
    private static Map<?, ?> toMap(Object... data) {
        // With an odd count the array is only logged, and null is sent as the data.
        if (data.length%2 != 0) {
            logger.error("invalid data array : " + Arrays.toString(data));
            return null;
        }
        Map<Object, Object> map = new HashMap();
        for (int i = 0; i < data.length; i += 2) {
            // A repeated key keeps its last value.
            map.put(data[i], data[i+1]);
        }
        return map;
    }

    /** Tirelessly try to connect to the server socket */
    private void connectClient() {
        // A new thread is started on every call: once at start() and again after every close.
        new Thread(new Runnable() {
            public void run() {
                boolean first = true;
                logger.debug("will try to connect every second...");
                do {
                    // Once stopped, the loop ends after at most one more sleep without trying to
                    // connect.
                    if (alive) {
                        try {
                            CommandConnectionHandler handler = clientSocketManager.connect();
                            handler.addListener(TCPConnectionManager.this);
                            clientSocketManager.run(handler);
                            logger.info("connected on server");
                            return;
                        }
                        catch (Exception e) {
                            // Only the first failure is logged, so retrying every second does not
                            // flood the log.
                            if (first) {
                                logger.info("cannot connect ", e);
                                first = false;
                            }
                        }
                    }
                    try {
                        // Retries once per second; an interrupt is ignored and the loop goes on
                        // while alive.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        // who cares ?
                    }
                } while (alive);
            }
        }, "TCPConnector reconnect").start();
    }

    /** what is the use of client/server socket manager since I only have one connection handler :-( */
    private CommandConnectionHandler getConnectionHandler() {
        // Only the first handler is used. The server manager is chosen whenever it exists, and on
        // the client side the client manager exists only after start().
        return this.serverSocketManager != null? this.serverSocketManager.getFirstConnectionHandler() :
                this.clientSocketManager.getFirstConnectionHandler();
    }

    /**
     * Those are the rules to make sure both end-points speak in chinese, or french or english. You know what I mean.
     */
    public static class MyConnectionHandler extends CommandConnectionHandler {

        public MyConnectionHandler() {
            this.handshakeType = 1;
        }

        protected Object getHandshakeRequest() {
            // Both ends use this class, so each sends the same handshake string.
            return HAND_SHAKE_MESSAGE;
        }

        protected boolean checkHandshakeAck(Object handshakeAck) {
            // just check that the client is sending back something
            return ((String) handshakeAck).length() != 0;
        }

        /** well, we won't let that simple message to stop the server ;-) */
        public Map sendStop(Map parameters) throws IOException, CommandExecutionException {
            // Returning null means a remote stop request has no effect on this end.
            return null;
        }

        /** this will NEVER be disposed ;-) */
        public Map sendDispose(Map parameters) throws IOException, CommandExecutionException {
            // Likewise, a remote dispose request is ignored.
            return null;
        }

    }

}
