package fr.c3t.ireflet.client.pim;

import com.jniwrapper.win32.dde.DdeClient;
import com.jniwrapper.win32.dde.DdeException;
import com.jniwrapper.win32.dde.DdeService;
import com.jniwrapper.win32.dde.DdeServiceEventAdapter;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Util to connect to DDE applications.
 */
public class DDEUtil {
    private static final Logger logger = Logger.getLogger(DDEUtil.class);
    
    /**
     * <tt>String</tt> representing the DDE Access service name.<br> 
     * Value : <code>"MSACCESS"</code>. 
     */
    public static final String ACCESS_DDE_SERVICE_NAME = "MSACCESS";
    
    private DDEUtil() {
    }
    
    /**
     * Disconnect the specified client. Does nothing if client is null.
     * @param ddeClient client to disconnect.
     */
    public static void disconnectDde(DdeClient ddeClient) {
        // Errors are logged, not rethrown, so this can be called from finally blocks.
        if (ddeClient != null) {
            try {
                ddeClient.disconnect();
            } catch (Exception e) {
                logger.error("cannot disconnect ddeclient ?! " + e);
            }
        }
    }
    
    /**
     * Execute following DDE transaction.
     * @param application
     * @param topic
     * @param item
     * @param timeout
     */
    public static void execute(
            String application, 
            String topic, 
            String item, 
            long timeout) {
        // Each call opens and closes its own conversation, and failures are only logged.
        DdeClient ddeclient = null;
        try {
            ddeclient = new DdeClient(application, topic);
            ddeclient.connect();
            ddeclient.execute(item, timeout);
            if (logger.isDebugEnabled()) {
                logger.debug(item + " executed.");
            }
        } catch (Exception e) {
            logger.error("Cannot execute DDE " + application + " " + topic + " " + item, e);
        } finally {
            disconnectDde(ddeclient);
        }
    }

    /**
     * Execute SQL request using DDE command with Access.
     * <ul>
     *   <li>accessPath is the path to the Access file;</li>
     *   <li>tableName is the table used in the FROM clause;</li>
     *   <li>function is the name of the called function;</li>
     *   <li>arguments are the argument values.</li>
     * </ul>
     *
     * @param accessPath path to the Access file
     * @param tableName name of the table
     * @param function function to be executed
     * @param arguments arguments to be added
     */
    public static void callAccessDDEFunction(
            String accessPath, 
            String tableName, 
            String function, 
            List<String> arguments) {
        // Missing settings are logged and the call is skipped; nothing is thrown.
        if (accessPath == null) {
            logger.error("accessPath is null");
            return;
        }
        if (tableName == null) {
            logger.error("tableName is null");
            return;
        }
        // Example: path C:\db.mdb, function setAction and arguments Sale and 3 give: C:\db.mdb;
        // SQL SELECT setAction("Sale","3") FROM T_Cible; Every argument is quoted. An empty list
        // still yields one empty argument, and a null argument is written as the text null.
        StringBuilder sql = new StringBuilder(accessPath);
        sql.append("; SQL SELECT ").append(function).append("(\"");
        for (Iterator<String> i = arguments.iterator(); i.hasNext();) {
            String argument = i.next();
            // double quotes are doubled to stay inside the SQL string literal
            sql.append(argument != null ? argument.replace("\"", "\"\"") : argument);
            if (i.hasNext()) {
                sql.append("\",\"");
            }
        }
        sql.append("\") FROM ").append(tableName).append(";");
        String topic = sql.toString();
        if (logger.isDebugEnabled()) {
            logger.debug("DDE topic is " + topic);
        }
        // The SQL travels in the topic itself, so connecting is the whole call and no item is
        // requested.
        DdeClient ddeclient = null;
        try {
            ddeclient = new DdeClient(ACCESS_DDE_SERVICE_NAME, topic);
            ddeclient.connect();
        } catch (Throwable e) {
            logger.error("cannot call DDE " + topic + " " + e);
        } finally {
            disconnectDde(ddeclient);
        }
    }
    
    /**
     * Gets a DdeService.
     * <ul>
     *   <li>service is the DDE application service name to listen to (MSACCESS for Access);</li>
     *   <li>topic is the DDE topic name to listen to;</li>
     *   <li>item is the Dde item name to listen to;</li>
     *   <li>ddeServiceEventAdapter is the event handler.</li>
     *   </ul>
     *
     * @param service
     * @param topic
     * @param item
     * @param ddeServiceEventAdapter
     * @return the DdeService
     */
    public static DdeService setDDEService(
            String service, 
            String topic, 
            String item, 
            DdeServiceEventAdapter ddeServiceEventAdapter) {
        // The service is returned even when registration fails, after being unregistered.
        DdeService ddeService = new DdeService(service);
        ddeService.setEventHandler(ddeServiceEventAdapter);
        try {
            ddeService.register();
        } catch (DdeException e) {
            logger.error("Cannot register DDE service " 
                    + service + " " + topic + " " + item, e);
            unregisterDDEService(ddeService);
        }
        return ddeService;
    }
    
    /**
     * Unregister the specified DDE service.
     * @param ddeService
     */
    public static void unregisterDDEService(DdeService ddeService) {
        // The event handler is removed before the service is unregistered.
        try {
            ddeService.removeEventHandler();
            ddeService.unregister();
        } catch (Exception ex) {
            logger.error("Cannot unregister DDE service " + ddeService.getName(), ex);
        }
    }
}
