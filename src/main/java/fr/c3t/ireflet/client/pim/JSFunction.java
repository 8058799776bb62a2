package fr.c3t.ireflet.client.pim;

/**
 * The script functions that a {@link ScriptedConnector} calls, one a session event.
 */
public enum JSFunction {
    onSessionCreated, onSessionDestroyed;

    public String getFunction() {
        // The script must define its functions under exactly these constant names.
        return name();
    }
}
