/*
 * Runs one socket connection that carries string maps both ways: commands that await a reply,
 * replies matched to their command by id, and one-way events. open sets up the object streams and
 * the optional handshake. read then loops on the receiving thread: events go to listeners inline,
 * commands go to new threads, and replies are stored for the sender blocked in sendCommand. The
 * replies map also locks the id counter and the closed flag, and its notifyAll wakes waiting
 * senders both on a reply and on close.
 */
package fr.c3t.net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * One connection that carries commands, their replies and events, each a map of strings written
 * with object streams: the data plus "event" for an event, "command" and "commandId" for a
 * command, "commandId" and "errorCode" for a reply.
 */
public class CommandConnectionHandler {
    private static Logger logger = Logger.getLogger(CommandConnectionHandler.class);
    private static final String EVENT = "event";
    private static final String COMMAND = "command";
    private static final String COMMAND_ID = "commandId";
    /**
     * Only the string "0" means success.
     */
    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_MESSAGE = "errorMessage";

    /** 1: the accepting side sends {@link #getHandshakeRequest()}, which the connecting side sends back. */
    protected int handshakeType;

    /**
     * Copy-on-write, so listeners may be added while the read thread or a command thread iterates
     * over them.
     */
    private final List<CommandConnectionHandlerListener> listeners = new CopyOnWriteArrayList<CommandConnectionHandlerListener>();
    /**
     * Replies keyed by command id, held until their sender removes them.
     */
    private final Map<String, Map<String, String>> replies = new HashMap<String, Map<String, String>>();
    private Socket socket;
    private ObjectOutputStream out;
    private ObjectInputStream in;
    /**
     * Incremented under the replies lock, so concurrent senders get distinct ids starting at 1.
     */
    private int lastCommandId;
    private boolean closed;

    public void addListener(CommandConnectionHandlerListener listener) {
        listeners.add(listener);
    }

    protected Object getHandshakeRequest() {
        return null;
    }

    protected boolean checkHandshakeAck(Object handshakeAck) {
        return true;
    }

    /**
     * Opens the streams and shakes hands; the connection is closed when the handshake fails.
     */
    void open(Socket socket, boolean accepting) throws IOException {
        this.socket = socket;
        try {
            // The output stream is created and flushed before the input stream because
            // ObjectInputStream's constructor blocks until it reads the peer's stream header. If
            // both ends opened input first, each would wait for the other.
            out = new ObjectOutputStream(socket.getOutputStream());
            out.flush();
            in = new ObjectInputStream(socket.getInputStream());
            // With handshake type 1, the accepting side writes its request and checks what comes
            // back, while the connecting side echoes the first object it reads. Any other type
            // skips the handshake.
            if (handshakeType == 1) {
                if (accepting) {
                    write(getHandshakeRequest());
                    if (!checkHandshakeAck(in.readObject())) {
                        throw new IOException("handshake refused");
                    }
                } else {
                    write(in.readObject());
                }
            }
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            // Closing releases the socket and notifies listeners even when the connection was only
            // partly built.
            close();
            throw new IOException("cannot open connection with " + socket.getRemoteSocketAddress(), e);
        }
    }

    /**
     * Reads messages until the connection closes. A received command runs on a thread of its
     * own, so that it may itself send a command.
     */
    @SuppressWarnings("unchecked")
    void read() {
        try {
            while (true) {
                // Blocks until the next message. Anything that is not a map fails the cast and
                // ends the loop through the catch below.
                final Map<String, String> message = (Map<String, String>) in.readObject();
                final CommandConnectionHandlerEvent event = new CommandConnectionHandlerEvent(this, message);
                // Events are handled on this thread, so a slow listener delays every later
                // message, replies included.
                if (message.containsKey(EVENT)) {
                    for (CommandConnectionHandlerListener listener : listeners) {
                        listener.eventReceived(event);
                    }
                } else if (message.containsKey(COMMAND)) {
                    // A command handler may itself call sendCommand, whose reply can only arrive
                    // through this same loop, so handling it inline would leave that reply unread.
                    Thread thread = new Thread(() -> {
                        for (CommandConnectionHandlerListener listener : listeners) {
                            listener.commandReceived(event);
                        }
                    }, "command " + message.get(COMMAND));
                    thread.setDaemon(true);
                    thread.start();
                } else {
                    // A message with neither key is taken as a reply, even one whose id no sender
                    // is waiting for.
                    synchronized (replies) {
                        replies.put(message.get(COMMAND_ID), message);
                        replies.notifyAll();
                    }
                }
            }
        } catch (Exception e) {
            // A close from elsewhere makes readObject fail. That failure is expected, so it is not
            // logged.
            if (!isClosed()) {
                logger.debug("connection lost", e);
            }
        } finally {
            // Wakes any sender still waiting, which then sees closed and throws.
            close();
        }
    }

    public boolean isClosed() {
        synchronized (replies) {
            return closed;
        }
    }

    /** Closes the connection and tells the listeners, once. */
    public void close() {
        // Checking and setting the flag under the lock means the rest of close runs once, even
        // when read and a caller close at the same moment.
        synchronized (replies) {
            if (closed) {
                return;
            }
            closed = true;
            replies.notifyAll();
        }
        try {
            socket.close();
        } catch (IOException e) {
            logger.debug("cannot close socket", e);
        }
        // Listeners are told outside the lock.
        for (CommandConnectionHandlerListener listener : listeners) {
            listener.connectionHandlerClosed(new ConnectionHandlerEvent(this));
        }
    }

    /**
     * Sends the command and waits for its reply.
     * @throws IOException when the connection is or gets closed
     * @throws CommandExecutionException when the reply's error code is not 0
     */
    public Map<String, String> sendCommand(String command, Map<?, ?> data) throws IOException, CommandExecutionException {
        String commandId;
        synchronized (replies) {
            // Example: the first command gets "1" and the next gets "2".
            commandId = String.valueOf(++lastCommandId);
        }
        Map<String, String> message = toMessage(data);
        message.put(COMMAND, command);
        message.put(COMMAND_ID, commandId);
        // The reply is stored in the map by read, so it is not lost if it arrives before this
        // thread starts waiting.
        write(message);
        Map<String, String> reply;
        synchronized (replies) {
            // Loops because notifyAll wakes every waiting sender on any reply. Each sender takes
            // only its own id, and stops waiting once the connection is closed.
            while ((reply = replies.remove(commandId)) == null && !closed) {
                try {
                    replies.wait();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted waiting for " + command);
                }
            }
        }
        if (reply == null) {
            throw new IOException("connection closed before the reply to " + command);
        }
        // A missing error code also fails. Example: code 5 with message busy gives "dial failed
        // with error code 5: busy".
        if (!"0".equals(reply.get(ERROR_CODE))) {
            throw new CommandExecutionException(command + " failed with error code " + reply.get(ERROR_CODE)
                    + (reply.get(ERROR_MESSAGE) != null ? ": " + reply.get(ERROR_MESSAGE) : ""));
        }
        return reply;
    }

    public void sendCommandReply(String commandId, int errorCode, String errorMessage, Map<?, ?> data) throws IOException {
        Map<String, String> message = toMessage(data);
        message.put(COMMAND_ID, commandId);
        message.put(ERROR_CODE, String.valueOf(errorCode));
        // May be null, in which case sendCommand leaves the message text out of its exception.
        message.put(ERROR_MESSAGE, errorMessage);
        write(message);
    }

    public void sendEvent(String event, Map<?, ?> data) throws IOException {
        Map<String, String> message = toMessage(data);
        message.put(EVENT, event);
        write(message);
    }

    /**
     * Keys and values become strings and null values stay null; a null map gives an empty message.
     * The control keys are put afterwards, so they override data entries with the same name.
     */
    private static Map<String, String> toMessage(Map<?, ?> data) {
        Map<String, String> message = new HashMap<String, String>();
        if (data != null) {
            for (Map.Entry<?, ?> entry : data.entrySet()) {
                message.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }
        return message;
    }

    private void write(Object message) throws IOException {
        if (isClosed()) {
            throw new IOException("connection closed");
        }
        // Locked on the stream, so messages from command threads and other senders are not
        // interleaved.
        synchronized (out) {
            out.writeObject(message);
            // reset drops the stream's back-references, so a map written again is sent whole with
            // its current content, and the stream does not hold on to every map sent.
            out.reset();
            out.flush();
        }
    }
}
