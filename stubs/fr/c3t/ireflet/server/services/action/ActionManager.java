/*
 * Stand-in for the server's action manager.
 */
package fr.c3t.ireflet.server.services.action;

public class ActionManager {
    public String getLabel(int action) {
        return "action " + action;
    }
}
