/*
 * Stand-in for the agent program's session event.
 */
package fr.c3t.ireflet.client.agentcontrol;

public class SessionEvent {
    private final Session session;

    public SessionEvent(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }
}
