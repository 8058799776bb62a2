/*
 * Forwards session events to an Access database over DDE. Creating a session shows the contact and
 * sends the session info. Destroying one sends the qualification, then each action, then any
 * callback. Each event becomes a function name plus a list of string arguments, which go to
 * callAccessDDEFunction. That method resolves the Access file path and table for the campaign from
 * system properties, then delegates to DDEUtil. Arguments are positional, so the order of each
 * list must match the parameters of the function named in the generated SELECT.
 */
package fr.c3t.ireflet.client.pim;

import fr.c3t.ireflet.client.agentcontrol.Session;
import fr.c3t.ireflet.gui.tools.proxy.ComponentManagerProxy;
import fr.c3t.ireflet.server.services.action.ActionManager;
import fr.c3t.ireflet.server.services.outgoing.Prospect;
import fr.c3t.ireflet.server.services.qualification.QualificationManager;
import fr.c3t.ireflet.server.services.session.CallBack;
import fr.c3t.util.DateUtil;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class AccessDDEConnector extends AbstractDDEConnector {
    private static Logger logger = Logger.getLogger(AccessDDEConnector.class);
    /**
     * Prefix shared by the global defaults and the per-campaign overrides, e.g.
     * "<prefix>.accessPath" and "<prefix>.<campaign>.accessPath".
     */
    private static final String ACCESS_PREFIX = "fr.c3t.ireflet.client.agent.pim.AccessDDEConnector";
    /**
     * <tt>String</tt> used to find access path.<br>
     * Read from property: <code>fr.c3t.ireflet.client.agent.pim.AccessDDEConnector.accessPath</code>. 
     */
    private static final String DEFAULT_ACCESS_PATH = 
        System.getProperty(ACCESS_PREFIX + ".accessPath");
    /**
     * <tt>String</tt> used to find access table.<br>
     * Read from property: <code>fr.c3t.ireflet.client.agent.pim.AccessDDEConnector.tableName</code>, 
     * default is <code>T_Cible</code>. 
     */
    private static final String DEFAULT_TABLE_NAME = 
        System.getProperty(ACCESS_PREFIX + ".tableName", "T_Cible");

    /**
     * Sends setQualification with the label first and the numeric id second, then one setAction
     * per action, then setCallBack if a callback exists; all calls use the session's campaign
     * name.
     */
    @Override
    public void onSessionDestroyed(Session s) throws RemoteException {
        // qualification
        int qualification = s.getQualification();
        // A fresh list is built for every call, so the arguments of one call never carry into the
        // next.
        List<String> parameters = new LinkedList<String>();
        parameters.add(((QualificationManager)
                ComponentManagerProxy.get(QualificationManager.class)).
                getLabel(qualification));
        parameters.add(String.valueOf(qualification));
        String campaign = s.getCampaign().getName();
        callAccessDDEFunction(campaign, "setQualification", parameters);

        // actions
        Set<Integer> actions = s.getRemoteSession().getActions();
        // One DDE call per action id; an empty set sends no setAction at all.
        for (Integer action : actions) {
            parameters = new LinkedList<String>();
            parameters.add(((ActionManager)
                    ComponentManagerProxy.get(ActionManager.class)).
                    getLabel(action.intValue()));
            parameters.add(String.valueOf(action));
            callAccessDDEFunction(campaign, "setAction", parameters);
        }
        
        // callBack
        CallBack callBack = s.getRemoteSession().getCallBack();
        // Callback arguments are the French-formatted date, the criterion and the campaign name,
        // in that order.
        if (callBack != null) {
            String campaignName = s.getCampaign().getName();
            parameters = new LinkedList<String>();
            parameters.add(DateUtil.formatFrenchDateTime(new Date(callBack.getDate())));
            parameters.add(String.valueOf(callBack.getCriterion()));
            parameters.add(campaignName);
            callAccessDDEFunction(campaignName, "setCallBack", parameters);
        }
    }
    
    @Override
    public void onSessionCreated(Session s) {
        int direction = s.getDirection();
        String campaign = s.getCampaign().getName();
        String recipient = s.getRemoteParty();
        // contact
        if (direction == 2 || !s.senderIsUnknown()) {
            showContact(recipient, //phoneNumber
                s.getIdAsString(), //session id
                String.valueOf(direction), //direction
                campaign
            );
        }
        
        // With no prospect the last argument is an empty string, so the argument count stays at
        // five.
        Prospect p = s.getProspect();
        // session information
        setSessionInfo(
            s.getAgentControl().getLogin(), //agent name
            String.valueOf(s.getAgentControl().getId()), //agent id
            recipient, //recipient
            campaign, //campaign
            p != null ? String.valueOf(p.getId()) : "" //prospect
        );
    }

    /**
     * The second position is always sent empty, so the session id lands third and the direction
     * fourth.
     */
    private void showContact(String phoneNumber, String sessionId, String direction, String campaign) {
        List<String> parameters = new LinkedList<String>();
        parameters.add(phoneNumber);
        parameters.add("");
        parameters.add(sessionId);
        parameters.add(direction);
        callAccessDDEFunction(campaign, "showContact", parameters);
    }

    private void setSessionInfo(
            String agentName, String agentId, String recipient, 
            String campaign, String prospectId) {
        List<String> parameters = new LinkedList<String>();
        parameters.add(agentName);
        parameters.add(agentId);
        parameters.add(recipient);
        parameters.add(campaign);
        parameters.add(prospectId);
        callAccessDDEFunction(campaign, "setSessionInfo", parameters);
    }
    
    /**
     * A campaign-specific property wins over the default: for campaign "Sales" the table comes
     * from "<prefix>.Sales.tableName", else the global property, else T_Cible. If no access path
     * is set at either level, DDEUtil logs it and returns without any DDE call.
     */
    private static void callAccessDDEFunction(
            String campaign, 
            String function, 
            List<String> parameters) {
        String accessPath = System.getProperty(
            ACCESS_PREFIX + "." + campaign + ".accessPath", DEFAULT_ACCESS_PATH);
        String tableName = System.getProperty(
            ACCESS_PREFIX + "." + campaign + ".tableName", DEFAULT_TABLE_NAME);
        DDEUtil.callAccessDDEFunction(accessPath, tableName, function, parameters);
    }
}
