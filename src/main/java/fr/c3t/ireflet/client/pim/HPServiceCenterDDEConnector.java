/*
 * Tells HP Service Center about the caller when a session is created, by executing one DDE command
 * on a configurable application and topic. Dots are added to the remote party number, which is
 * then placed in a default ReceiveInteraction SystemEvent command. If an action property is set,
 * that fixed action is sent instead and the number is not used. An empty number is logged and
 * nothing is sent.
 */
package fr.c3t.ireflet.client.pim;

import fr.c3t.ireflet.client.agentcontrol.Session;
import fr.c3t.util.Strings;

import org.apache.log4j.Logger;

public class HPServiceCenterDDEConnector extends AbstractDDEConnector {
    private static Logger logger = Logger.getLogger(HPServiceCenterDDEConnector.class);
    
    private static final String SHOW_CONTACT_PREFIX = 
        HPServiceCenterDDEConnector.class.getName() + ".showContact.";
    
    /**
     * Timeout handed to DDEUtil.execute, 30000 unless the property is set.
     */
    private static final int timeout = 
        Integer.getInteger(SHOW_CONTACT_PREFIX + "timeout", 30000);

    private static final String SHOW_CONTACT_APPLICATION =
        System.getProperty(
            SHOW_CONTACT_PREFIX + "application", 
            "ServiceCenter");

    private static final String SHOW_CONTACT_TOPIC =
        System.getProperty(
            SHOW_CONTACT_PREFIX + "topic", 
            "Actions");

    // example : [SystemEvent("ReceiveInteraction" "Phone" "2222222222")]
    private static final String SHOW_CONTACT_ACTION =
        System.getProperty(
            SHOW_CONTACT_PREFIX + "action");

    @Override
    public void onSessionCreated(Session s) {
        String number = s.getRemoteParty();
        if (Strings.isEmpty(number)) {
            logger.warn("Phone number is empty");
            return;
        }
        number = addDotsToPhoneNumber(number);

        // A configured action is sent exactly as written; only the default command embeds the
        // dotted number.
        String action = Strings.isEmpty(SHOW_CONTACT_ACTION) ? 
            "[SystemEvent(\"ReceiveInteraction\" \"Phone\" \"" + quoteArgument(number) + "\")]" : 
                SHOW_CONTACT_ACTION;
        DDEUtil.execute(SHOW_CONTACT_APPLICATION, SHOW_CONTACT_TOPIC, action, timeout);
    }
    
    // double quotes are doubled to stay inside the DDE string argument
    private static String quoteArgument(String argument) {
        return argument.replace("\"", "\"\"");
    }

    /**
     * A 9-digit number gets a leading 0, and dots are then inserted at 8, 6, 4 and 2. For example,
     * "123456789" becomes "0123456789" and then "01.23.45.67.89".
     */
    private static String addDotsToPhoneNumber(String number) {
        // a shorter number, such as an internal extension, has no room for the dots: sent as it is
        if (number.length() < 8) {
            return number;
        }
        StringBuilder sb = new StringBuilder(number);
        // if length is 9, add 0 at the beginning
        if (sb.length() == 9) {
            // add 0
            sb.insert(0, "0");
        }
        String dot = ".";
        // Inserting from the highest index down keeps the lower positions valid, since each dot
        // shifts only the characters after it.
        sb.insert(8, dot);
        sb.insert(6, dot);
        sb.insert(4, dot);
        sb.insert(2, dot);
        return sb.toString();
    }
}
