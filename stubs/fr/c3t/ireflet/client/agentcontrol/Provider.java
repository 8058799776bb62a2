/*
 * Stand-in for the agent program's telephony provider: prints the messages it is asked to send.
 */
package fr.c3t.ireflet.client.agentcontrol;

public class Provider {
    private final AgentControl agentControl;

    Provider(AgentControl agentControl) {
        this.agentControl = agentControl;
    }

    public void sendMessage(String message, String recipients) {
        agentControl.print("sendMessage", message, recipients);
    }
}
