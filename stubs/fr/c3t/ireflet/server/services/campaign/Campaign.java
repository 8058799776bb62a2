/*
 * Stand-in for the server's campaign.
 */
package fr.c3t.ireflet.server.services.campaign;

public class Campaign {
    private final int id;
    private final String name;

    public Campaign(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayedName() {
        return name;
    }
}
