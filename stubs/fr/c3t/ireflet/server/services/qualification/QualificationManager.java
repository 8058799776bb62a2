/*
 * Stand-in for the server's qualification manager.
 */
package fr.c3t.ireflet.server.services.qualification;

public class QualificationManager {
    public String getLabel(int qualification) {
        return "qualification " + qualification;
    }
}
