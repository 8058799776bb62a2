/*
 * Stand-in for the server's side of a session: its actions and its callback.
 */
package fr.c3t.ireflet.server.services.session;

import java.util.LinkedHashSet;
import java.util.Set;

public class RemoteSession {
    private final Set<Integer> actions = new LinkedHashSet<Integer>();
    private CallBack callBack;

    public Set<Integer> getActions() {
        return actions;
    }

    public CallBack getCallBack() {
        return callBack;
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }
}
