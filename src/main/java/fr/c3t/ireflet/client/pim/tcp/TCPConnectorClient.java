/*
 * Client side of a TCP link to an agent application. It wraps a TCPConnectionManager and turns
 * each public telephony or session operation into a ClientCommand carrying parameter pairs; it
 * reports success when a reply comes back. Traffic from the other side arrives through the
 * Listener callbacks: events go to empty protected hooks that subclasses can override, and
 * commands are answered by filling the caller's parameter map. The connection only runs once start
 * has started the manager. startAgent can launch the agent through Java Web Start when no
 * connection exists yet.
 */
package fr.c3t.ireflet.client.pim.tcp;

import fr.c3t.component.Startable;
import fr.c3t.lang.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

public class TCPConnectorClient implements TCPConnectionManager.Listener, Startable {

  private static Logger logger = Logger.getLogger(TCPConnectorClient.class);

  /**
   * Created once in the constructor with this client as listener, so the manager's events and
   * commands come back to eventReceived and executeCommand.
   */
  private final TCPConnectionManager connectionManager;

  public TCPConnectorClient() {
    connectionManager = new TCPConnectionManager(this, false);
  }

  public void start() throws Exception {
    connectionManager.start();
  }

  public void stop() throws Exception {
    connectionManager.stop();
  }

  /**
   * Answers commands pushed from the other side. Only CAN_TRANSFER is handled, by storing the
   * canTransfer result under RESULT in the caller's map, and 0 is returned in every case.
   */
  public int executeCommand(Message inCommand, Map<Object, Object> ioParameters) {
    switch (inCommand.getAPICommand()) {
      case CAN_TRANSFER:
        ioParameters.put(Message.Parameter.RESULT, canTransfer());
      default:
        break;
    }
    return 0;
  }

  /**
   * Reads each event's parameters by their type (SESSION_ID as a long, INCOMING as a boolean) and
   * passes them to the matching hook; other events are ignored.
   */
  public void eventReceived(Message inEvent) {
    switch (inEvent.getAPIEvent()) {
      case SESSION_CREATED:
        onSessionCreated(inEvent.getLong(Message.Parameter.SESSION_ID),
          inEvent.get(Message.Parameter.CAMPAIGN), inEvent.get(Message.Parameter.REMOTE_PARTY),
          inEvent.getBoolean(Message.Parameter.INCOMING));
        break;
      case SESSION_DESTROYED:
        onSessionDestroyed(inEvent.getLong(Message.Parameter.SESSION_ID));
        break;
      case CALL_TRANSFER_INITIATED:
        onCallTransferInitiated(inEvent.getLong(Message.Parameter.SESSION_ID),
          inEvent.get(Message.Parameter.CAMPAIGN), inEvent.get(Message.Parameter.REMOTE_PARTY),
          inEvent.getBoolean(Message.Parameter.INCOMING));
        break;
      case CALL_TRANSFER_COMPLETED:
        onCallTransferCompleted(inEvent.getLong(Message.Parameter.SESSION_ID));
        break;
      default:
        break;
    }
  }

  public boolean isConnected() {
    return connectionManager.isConnected();
  }

  public boolean startAgent(String login, String password, String server) {
    if (isConnected()) {
      return true;
    }
    try {
      Process proc = new ProcessBuilder(
        new File(System.getProperty("java.home"), "/bin/javaws").getAbsolutePath(),
        "-J-Dlogin=" + login, "-J-Dpassword=" + password,
        "-J-Dserver=" + server, "http://" + server + "/applications/agent.jnlp")
          .start();
      ProcessUtil.redirectProcessIO(proc);
      return true;
    }
    catch (IOException e) {
      logger.error("cannot start javaws ?!", e);
    }
    return false;
  }

  /**
   * Being already disconnected counts as success; otherwise success means DISCONNECT_AGENT got a
   * non-null reply.
   */
  public boolean disconnectAgent() {
    if (!isConnected()) {
      return true;
    }
    else {
      return (connectionManager.sendCommand(Message.ClientCommand.DISCONNECT_AGENT) != null);
    }
  }

  /**
   * Like the command wrappers below it, this judges success only by whether sendCommand returned a
   * non-null reply, without reading the reply's content.
   */
  public boolean showQualificationDialog(String sessionId) {
    return (connectionManager.sendCommand(Message.ClientCommand.SHOW_QUALIFICATION_DIALOG,
      Message.Parameter.SESSION_ID, sessionId) != null);
  }

  /**
   * A null phoneNumbers sends nothing and returns false. Semicolons become commas before sending,
   * so "0601;0602" goes out as "0601,0602".
   */
  public boolean sendMessage(String message, String phoneNumbers) {
    if (phoneNumbers != null) {
      phoneNumbers = phoneNumbers.replace(';', ',');
      return (connectionManager.sendCommand(Message.ClientCommand.SEND_MESSAGE,
        Message.Parameter.VALUE, message, Message.Parameter.RECIPIENT, phoneNumbers) != null);
    }
    return false;
  }

  public boolean makeCall(String phoneNumber) {
    return (connectionManager.sendCommand(Message.ClientCommand.MAKE_CALL,
      Message.Parameter.RECIPIENT, phoneNumber) != null);
  }

  public boolean answerCall() {
    return (connectionManager.sendCommand(Message.ClientCommand.ANSWER_CALL) != null);
  }

  public boolean toggleHold() {
    return (connectionManager.sendCommand(Message.ClientCommand.TOGGLE_HOLD) != null);
  }

  public boolean dropCall() {
    return (connectionManager.sendCommand(Message.ClientCommand.DROP_CALL) != null);
  }

  public boolean blindTransfer(String phoneNumber) {
    return (connectionManager.sendCommand(Message.ClientCommand.BLIND_TRANSFER,
      Message.Parameter.RECIPIENT, phoneNumber) != null);
  }

  public boolean transfer() {
    return (connectionManager.sendCommand(Message.ClientCommand.TRANSFER) != null);
  }

  /**
   * answerTimeout is sent under TIMEOUT and toConnect under FILE.
   */
  public boolean transferToExternal(String newDestination, int answerTimeout, String toConnect) {
    return (connectionManager.sendCommand(Message.ClientCommand.TRANSFER_TO_EXTERNAL,
      Message.Parameter.RECIPIENT, newDestination, Message.Parameter.TIMEOUT, answerTimeout,
      Message.Parameter.FILE, toConnect) != null);
  }

  public boolean setQualification(String qualification, String sessionId) {
    return (connectionManager.sendCommand(Message.ClientCommand.SET_QUALIFICATION,
      Message.Parameter.QUALIFICATION, qualification, Message.Parameter.SESSION_ID, sessionId)
        != null);
  }

  public boolean setAction(String action, String sessionId) {
    return (connectionManager.sendCommand(Message.ClientCommand.SET_ACTION, Message.Parameter.ACTION,
      action, Message.Parameter.SESSION_ID, sessionId) != null);
  }

  /**
   * Returns the reply's VALUE entry, or null when no reply came.
   */
  public String getContextValue(String keyName, String sessionId) {
    Message reply =
      connectionManager.sendCommand(Message.ClientCommand.GET_CONTEXT_VALUE, Message.Parameter.KEY,
        keyName, Message.Parameter.SESSION_ID, sessionId);
    return (reply != null) ? reply.get(Message.Parameter.VALUE) : null;
  }

  public boolean setContextValue(String keyName, String keyValue, String sessionId) {
    return (connectionManager.sendCommand(Message.ClientCommand.SET_CONTEXT_VALUE,
      Message.Parameter.KEY, keyName, Message.Parameter.VALUE, keyValue,
      Message.Parameter.SESSION_ID, sessionId) != null);
  }

  /**
   * createCallBack and setCallBack send the same six parameters in the same order and differ only
   * in the command sent.
   */
  public boolean createCallBack(long date, String recipient, String campaign, int priority,
    String criterion, long expiration) {
    return (connectionManager.sendCommand(Message.ClientCommand.CREATE_CALL_BACK,
      Message.Parameter.DATE, date, Message.Parameter.RECIPIENT, recipient,
      Message.Parameter.CAMPAIGN, campaign, Message.Parameter.PRIORITY, priority,
      Message.Parameter.CRITERION, criterion, Message.Parameter.EXPIRATION, expiration) != null);
  }

  public boolean setCallBack(long date, String recipient, String campaign, int priority,
    String criterion, long expiration) {
    return (connectionManager.sendCommand(Message.ClientCommand.SET_CALL_BACK,
      Message.Parameter.DATE, date, Message.Parameter.RECIPIENT, recipient,
      Message.Parameter.CAMPAIGN, campaign, Message.Parameter.PRIORITY, priority,
      Message.Parameter.CRITERION, criterion, Message.Parameter.EXPIRATION, expiration) != null);
  }

  /**
   * Never returns null: when there is no reply or its SESSION_ID is null, "0" is returned instead.
   */
  public String getCurrentSessionId() {
    Message sessionIdMessage =
      connectionManager.sendCommand(Message.ClientCommand.GET_CURRENT_SESSION_ID);
    String sessionId =
      (sessionIdMessage != null) ? sessionIdMessage.get(Message.Parameter.SESSION_ID) : null;
    return (sessionId != null) ? sessionId : "0";
  }

  /**
   * These hooks do nothing here; a subclass overrides them to react to the events that
   * eventReceived dispatches.
   */
  protected void onSessionCreated(long sessionId, String campaign, String remoteParty,
    boolean incoming) {
  }

  protected void onSessionDestroyed(long sessionId) {
  }

  protected void onCallTransferInitiated(long sessionId, String campaign, String remoteParty,
    boolean incoming) {
  }

  protected void onCallTransferCompleted(long sessionId) {
  }

  /**
   * Default answer to a CAN_TRANSFER command from the other side; a subclass can override it to
   * refuse transfers.
   */
  protected boolean canTransfer() {
    return true;
  }
}
