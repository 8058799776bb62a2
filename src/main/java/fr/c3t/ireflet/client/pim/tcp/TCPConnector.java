package fr.c3t.ireflet.client.pim.tcp;

import fr.c3t.ireflet.client.agentcontrol.Session;
import fr.c3t.ireflet.client.agentcontrol.SessionEvent;
import fr.c3t.ireflet.client.pim.PimConnector;

import java.rmi.RemoteException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is a listener of the TCP connection manager to notify all messages from client
 * to agent control API. The port and the address can be configured through the following properties:
 * <ul>
 * <li>fr.c3t.ireflet.client.pim.tcp.TCPConnectionManager.port : port on which the server is listening. 12200 by default.</li>
 * <li>fr.c3t.ireflet.client.pim.tcp.TCPConnectionManager.address : address on which the server is listening. localhost by default.</li>
 * </ul>
 *
 */
public class TCPConnector extends PimConnector implements TCPConnectionManager.Listener {
    private static Logger logger = Logger.getLogger(TCPConnector.class);
    /**
     * true: this side binds the server socket and clients connect to it.
     */
    private TCPConnectionManager connectionManager = new TCPConnectionManager(this, true);

    /**
     * Create a TCP connector, that will listen for messages from the any client, into a simple server socket.
     * @throws Exception if the connector cannot be created
     */
    public TCPConnector() throws Exception {
    }

    /** Start the TCP connector and the TCP connection manager */
    public void start() throws Exception {
        // The connector is started before the socket opens, and stop() shuts it down before
        // closing the socket.
        super.start();
        this.connectionManager.start();
    }

    /** Stop the TCP connector and the TCP connection manager */
    public void stop() throws Exception {
        super.stop();
        this.connectionManager.stop();
    }

    /** Executes commands received by the connection handler someone connected to the server socket */
    public int executeCommand(Message command, Map<Object, Object> result) {
        // The reply code is 0 on success and -1 on any exception. Only GET_CONTEXT_VALUE and
        // GET_CURRENT_SESSION_ID put data into result.
        int returnCode = 0;
        try {
            // A missing or unknown command name, including the API command CAN_TRANSFER, throws
            // here and is answered with -1.
            switch (command.getClientCommand()) {
                case CREATE_CALL_BACK:
                    // DATE and EXPIRATION must parse as long and PRIORITY as int; a missing or
                    // non-numeric value ends with -1.
                    this.createCallBack(command.getLong(Message.Parameter.DATE),
                                        command.get(Message.Parameter.RECIPIENT),
                                        command.get(Message.Parameter.CAMPAIGN),
                                        command.getInt(Message.Parameter.PRIORITY),
                                        command.get(Message.Parameter.CRITERION),
                                        command.getLong(Message.Parameter.EXPIRATION));
                    break;
                case MAKE_CALL:
                    this.makeCall(command.get(Message.Parameter.RECIPIENT));
                    break;
                case GET_CONTEXT_VALUE:
                    String context = this.getContextValue(command.get(Message.Parameter.KEY),
                                                          command.get(Message.Parameter.SESSION_ID));
                    result.put(Message.Parameter.VALUE, context);
                    break;
                case SEND_MESSAGE:
                    this.getProvider().sendMessage(command.get(Message.Parameter.VALUE),
                                                   command.get(Message.Parameter.RECIPIENT));
                    break;
                case SET_ACTION:
                    this.setAction(command.get(Message.Parameter.ACTION),
                                   command.get(Message.Parameter.SESSION_ID));
                    break;
                case SET_CALL_BACK:
                    this.setCallBack(command.getLong(Message.Parameter.DATE),
                                        command.get(Message.Parameter.RECIPIENT),
                                        command.get(Message.Parameter.CAMPAIGN),
                                        command.getInt(Message.Parameter.PRIORITY),
                                        command.get(Message.Parameter.CRITERION),
                                        command.getLong(Message.Parameter.EXPIRATION));
                    break;
                case SET_CONTEXT_VALUE:
                    this.setContextValue(command.get(Message.Parameter.KEY),
                                         command.get(Message.Parameter.VALUE),
                                         command.get(Message.Parameter.SESSION_ID));
                    break;
                case SET_QUALIFICATION:
                    this.setQualification(command.get(Message.Parameter.QUALIFICATION),
                                          command.get(Message.Parameter.SESSION_ID));
                    break;
                case SHOW_QUALIFICATION_DIALOG:
                    this.showQualificationDialog(command.get(Message.Parameter.SESSION_ID));
                    break;
                case BLIND_TRANSFER:
                    this.blindTransfer(command.get(Message.Parameter.RECIPIENT));
                    break;
                case TRANSFER_TO_EXTERNAL:
                    this.transferToExternal(command.get(Message.Parameter.RECIPIENT),
                                        command.getInt(Message.Parameter.TIMEOUT),
                                        command.get(Message.Parameter.FILE));
                    break;
                case ANSWER_CALL:
                    this.answerCall();
                    break;
                case DISCONNECT_AGENT:
                    this.disconnectAgent();
                    break;
                case DROP_CALL:
                    this.dropCall();
                    break;
                case TOGGLE_HOLD:
                    this.toggleHold();
                    break;
                case TRANSFER:
                    this.transfer();
                    break;
                case GET_CURRENT_SESSION_ID:
                    // With no session the reply has no SESSION_ID entry but still returns 0.
                    Session session = this.getSession(null);
                    if (session != null) result.put(Message.Parameter.SESSION_ID, session.getIdAsString());
                    break;
            }
        }
        catch (Exception e) {
            // A failure inside the action itself also yields -1, and the cause appears only in
            // this log.
            logger.error("cannot parse received command ?!", e);
            returnCode = -1;
        }
        return returnCode;
    }

    /** no event is received by the server, since all incoming messages are commands */
    public void eventReceived(Message event) {
    }

    /** forward event to the socket clients */
    public void onSessionCreated(Session session) {
        // A session that has a calling agent is reported as a transfer initiation instead, with
        // the same parameters.
        Message.APIEvent event = (session.getCallingAgent() != null? Message.APIEvent.CALL_TRANSFER_INITIATED : Message.APIEvent.SESSION_CREATED);
        this.connectionManager.sendEvent(event,
                                         Message.Parameter.SESSION_ID, session.getId(),
                                         Message.Parameter.CAMPAIGN, session.getCampaign().getDisplayedName(),
                                         Message.Parameter.REMOTE_PARTY, session.getRemoteParty(),
                                         Message.Parameter.INCOMING, session.getDirection() == 1);
    }

    /** forward event to the socket clients */
    public void onSessionDestroyed(Session session) throws RemoteException {
        this.connectionManager.sendEvent(Message.APIEvent.SESSION_DESTROYED, Message.Parameter.SESSION_ID, session.getId());
    }

    /** forward event to the socket clients */
    public void callTransfered(SessionEvent event) {
        this.connectionManager.sendEvent(Message.APIEvent.CALL_TRANSFER_COMPLETED, Message.Parameter.SESSION_ID, event.getSession().getId());
    }

    /** use the client to check whether transfer is possible right now */
    public boolean canTransfer() {
        Message result = this.connectionManager.sendCommand(Message.APICommand.CAN_TRANSFER);
        // Without a reply (not connected, or the send failed) the transfer is allowed. A reply
        // lacking RESULT gives false.
        return result != null? result.getBoolean(Message.Parameter.RESULT) : true;
    }

}
