/*
 * Gives connectors a base with no-op lifecycle and session hooks, an empty contact list and
 * transfers allowed, for subclasses to override. The protected methods pass each request unchanged
 * to the agent control set through setAgentControl. That setter must run before any of them is
 * used, since each one dereferences the field.
 */
package fr.c3t.ireflet.client.pim;

import fr.c3t.component.Startable;
import fr.c3t.ireflet.client.agentcontrol.AgentControl;
import fr.c3t.ireflet.client.agentcontrol.Provider;
import fr.c3t.ireflet.client.agentcontrol.Session;
import fr.c3t.ireflet.client.agentcontrol.SessionEvent;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;

/**
 * Base of the connectors that the agent program loads: it is told of each session and hands the
 * connector's requests on to the agent.
 */
public abstract class PimConnector implements Startable {
    /**
     * Set from outside after construction; it stays null until then.
     */
    private AgentControl agentControl;

    public void setAgentControl(AgentControl agentControl) {
        this.agentControl = agentControl;
    }

    public void start() throws Exception {
    }

    public void stop() throws Exception {
    }

    /**
     * Returns the shared immutable empty list, so callers must not add to it. Subclasses override
     * this to search their own contacts.
     */
    public List<Contact> getContacts(String criterion) {
        return Collections.emptyList();
    }

    public void onSessionCreated(Session session) throws RemoteException {
    }

    public void onSessionDestroyed(Session session) throws RemoteException {
    }

    public void callTransfered(SessionEvent event) {
    }

    /**
     * Transfers are allowed unless a subclass returns false.
     */
    public boolean canTransfer() {
        return true;
    }

    protected void makeCall(String recipient) {
        agentControl.makeCall(recipient);
    }

    protected void answerCall() {
        agentControl.answerCall();
    }

    protected void dropCall() {
        agentControl.dropCall();
    }

    protected void toggleHold() {
        agentControl.toggleHold();
    }

    protected void transfer() {
        agentControl.transfer();
    }

    protected void blindTransfer(String recipient) {
        agentControl.blindTransfer(recipient);
    }

    protected void transferToExternal(String recipient, int timeout, String file) {
        agentControl.transferToExternal(recipient, timeout, file);
    }

    protected void disconnectAgent() {
        agentControl.disconnectAgent();
    }

    protected void setQualification(String qualification, String sessionId) {
        agentControl.setQualification(qualification, sessionId);
    }

    protected void setAction(String action, String sessionId) {
        agentControl.setAction(action, sessionId);
    }

    protected void showQualificationDialog(String sessionId) {
        agentControl.showQualificationDialog(sessionId);
    }

    protected String getContextValue(String key, String sessionId) {
        return agentControl.getContextValue(key, sessionId);
    }

    protected void setContextValue(String key, String value, String sessionId) {
        agentControl.setContextValue(key, value, sessionId);
    }

    /**
     * This method and createCallBack pass the same six arguments through unchanged. What each one
     * does with them is decided by the agent control.
     */
    protected void setCallBack(long date, String recipient, String campaign, int priority,
            String criterion, long expiration) {
        agentControl.setCallBack(date, recipient, campaign, priority, criterion, expiration);
    }

    protected void createCallBack(long date, String recipient, String campaign, int priority,
            String criterion, long expiration) {
        agentControl.createCallBack(date, recipient, campaign, priority, criterion, expiration);
    }

    protected Session getSession(String sessionId) {
        return agentControl.getSession(sessionId);
    }

    protected Provider getProvider() {
        return agentControl.getProvider();
    }
}
