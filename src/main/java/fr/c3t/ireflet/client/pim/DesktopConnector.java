/*
 * Hands each script to the desktop. The system property "<class name>.action" picks one Desktop
 * action per instance, BROWSE by default. doAction applies that action to the script text, as a
 * file path for OPEN, EDIT and PRINT or as a URI for MAIL and BROWSE. Failures are logged, not
 * thrown.
 */
package fr.c3t.ireflet.client.pim;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import org.apache.log4j.Logger;

/**
 * A connector that open URI or document using the desktop
 */
public class DesktopConnector extends ScriptedConnector {
    private static Logger logger = Logger.getLogger(DesktopConnector.class);

    private Desktop desktop;
    
    /**
     * Enum.valueOf throws IllegalArgumentException for a name that is not a Desktop.Action, so a
     * bad property value fails at construction.
     */
    private final Desktop.Action action = 
        Desktop.Action.valueOf(System.getProperty(
                getClass().getName() + ".action",
                Desktop.Action.BROWSE.name()));
    
    /**
     * Gets the desktop
     * @return the desktop
     */
    protected Desktop getDesktop() {
        // Fetched lazily and cached; where the desktop is not supported it stays null and the
        // check is repeated on each call.
        if (desktop == null && Desktop.isDesktopSupported()) {
            desktop = Desktop.getDesktop();
        }
        return desktop;
    }
    

    @Override
    protected void doAction(String script, JSFunction function) {
        try {
            switch (action) {
            case OPEN:
                getDesktop().open(new File(script));
                break;
            case EDIT:
                getDesktop().edit(new File(script));
                break;
            case PRINT:
                getDesktop().print(new File(script));
                break;
            case MAIL:
                getDesktop().mail(new URI(script));
                break;
            case BROWSE:
                getDesktop().browse(new URI(script));
                break;
            default:
                break;
            }
        } catch (Exception e) {
            logger.error("cannot " + action.name().toLowerCase() + " " 
                    + script + " on " 
                    + function.getFunction() + " ?!", e);
        }
    }
}
