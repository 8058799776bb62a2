/*
 * Stand-in for the agent program's session: one call, with what the connectors read of it.
 */
package fr.c3t.ireflet.client.agentcontrol;

import fr.c3t.ireflet.server.services.campaign.Campaign;
import fr.c3t.ireflet.server.services.outgoing.Prospect;
import fr.c3t.ireflet.server.services.session.RemoteSession;

import java.util.HashMap;
import java.util.Map;

public class Session {
    private final AgentControl agentControl;
    private final long id;
    private final String remoteParty;
    private final int direction;
    private final Campaign campaign;
    private final String callingAgent;
    private final long creationTime = System.currentTimeMillis();
    private final RemoteSession remoteSession = new RemoteSession();
    private final Map<String, String> context = new HashMap<String, String>();
    private int qualification;

    /** direction: 1 incoming, 2 outgoing */
    public Session(AgentControl agentControl, long id, String remoteParty, int direction,
            Campaign campaign, String callingAgent) {
        this.agentControl = agentControl;
        this.id = id;
        this.remoteParty = remoteParty;
        this.direction = direction;
        this.campaign = campaign;
        this.callingAgent = callingAgent;
    }

    public AgentControl getAgentControl() {
        return agentControl;
    }

    public long getId() {
        return id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public String getRemoteParty() {
        return remoteParty;
    }

    public int getDirection() {
        return direction;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public String getCallingAgent() {
        return callingAgent;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public RemoteSession getRemoteSession() {
        return remoteSession;
    }

    public Map<String, String> getContext() {
        return context;
    }

    public int getQualification() {
        return qualification;
    }

    public void setQualification(int qualification) {
        this.qualification = qualification;
    }

    public Prospect getProspect() {
        return null;
    }

    public boolean senderIsUnknown() {
        return remoteParty.isEmpty();
    }

    public String getSender() {
        return direction == 1 ? remoteParty : agentControl.getLogin();
    }

    public String getRecipient() {
        return direction == 1 ? agentControl.getLogin() : remoteParty;
    }

    public boolean isCTI() {
        return true;
    }

    public boolean isVip() {
        return false;
    }

    public boolean isPreview() {
        return false;
    }

    public String getMedia() {
        return "phone";
    }

    public int getPriority() {
        return 0;
    }

    public String getSubject() {
        return "";
    }
}
