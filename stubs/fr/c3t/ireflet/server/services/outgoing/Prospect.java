/*
 * Stand-in for the server's prospect of an outgoing campaign; the agent stand-in plays none.
 */
package fr.c3t.ireflet.server.services.outgoing;

public class Prospect {
    private long id;

    public long getId() {
        return id;
    }
}
