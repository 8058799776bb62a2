/*
 * Drives GoldMine over DDE on application "GoldMine" and topic "DATA". getContacts reads the
 * current record's name and its three phone fields as contacts that share that name.
 * onSessionCreated queues work on a TaskProcessor. That work calls callerId to ask GoldMine to
 * locate the caller. On an empty reply, or on "2" with createIfNotFound set, createContact appends
 * a record holding the number in Phone1, and showRecord moves the record view to it. Each helper
 * opens its own DdeClient and disconnects it in finally. Every reply is decoded by
 * cStringToString.
 */
package fr.c3t.ireflet.client.pim;

import com.jniwrapper.win32.dde.DdeClient;
import com.jniwrapper.win32.dde.DdeClientEventAdapter;
import com.jniwrapper.win32.dde.DdeException;
import com.jniwrapper.win32.dde.DdeItem;

import fr.c3t.ireflet.client.agentcontrol.Session;
import fr.c3t.util.TaskProcessor;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class GoldMineConnector extends PimConnector {
    private static final String TOPIC = "DATA";
    private static final String APPLICATION = "GoldMine";
    private static Logger logger = Logger.getLogger(GoldMineConnector.class);
    /**
     * Timeout passed to every synchronous DDE get in this class, 500 unless the property is set.
     */
    private static final int DDE_TIMEOUT = 
        Integer.getInteger("fr.c3t.ireflet.client.agent.pim.goldmine.ddetimeout", 500);
    private static final char QUOTE = '"';
    private static final int SHOW_DIALOG_BOX = 0;
    private static final int IN_NEW_RECORD = 1;
    private static final int IN_CURRENT_RECORD = 2;
    private static final int SHOW_CONTACT_LISTING = 4;
    private static final int RESTORE_FOCUS = 8;
    
    /**
     * <code>fr.c3t.ireflet.client.agent.pim.goldmine.callerIdOption</code>:
     * <tt>Int</tt> to present option for how Goldmine handles incoming calls.
     * Can be a combination of those values :
     * <ul>
     * <li>0 (SHOW_DIALOG_BOX)  : This option presents the contact selection screen prior to displaying contact
     * information for an incoming call.</li>
     * <li>1 (IN_NEW_RECORD) : Open the contact record in a new record view</li>
     * <li>2 (IN_CURRENT_RECORD)  : Open the contact record in the current record view</li>
     * <li>4 (SHOW_CONTACT_LISTING) : Open the contact listing window prior to displaying the
     * contact record.</li>
     * <li>8 (RESTORE_FOCUS) : Restore focus to the current application rather than GoldMine.</li>
     * </ul> 
     * Default is 2 (IN_CURRENT_RECORD).
     */
    private static final int CALLER_ID_OPTION = 
        Integer.getInteger("fr.c3t.ireflet.client.agent.pim.goldmine.callerIdOption", IN_CURRENT_RECORD);
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case; otherwise
     * contacts are never created for a "2" reply.
     */
    private static final boolean CREATE_IF_NOT_FOUND =
        Boolean.getBoolean("fr.c3t.ireflet.client.agent.pim.goldmine.createIfNotFound");
    
    private TaskProcessor taskProcessor = new TaskProcessor("GoldMineConnector");
    
    public GoldMineConnector() throws IOException {
    }
    
    @Override
    public List<Contact> getContacts(String text) {
        // If a DDE read fails partway, the contacts read so far are still returned, so the list
        // holds zero to three entries.
        List<Contact> contacts = new LinkedList<Contact>();
        Contact contact;
        DdeClient ddeClient = null;
        try {
            ddeClient = new DdeClient(APPLICATION, TOPIC);
            ddeClient.connect();
            // Phone1		: phone number
            byte[] bytes = ddeClient.get(new DdeItem("&Phone1"), DDE_TIMEOUT);
            String phoneNumber = cStringToString(bytes);
            // Contact	: fullName complete
            bytes = ddeClient.get(new DdeItem("&Contact"), DDE_TIMEOUT);
            String fullName = cStringToString(bytes);
            contact = new Contact(fullName, phoneNumber);
            contacts.add(contact);

            // Phone2
            bytes = ddeClient.get(new DdeItem("&Phone2"), DDE_TIMEOUT);
            phoneNumber = cStringToString(bytes);
            contact = new Contact(fullName, phoneNumber);
            contacts.add(contact);

            // Phone3
            bytes = ddeClient.get(new DdeItem("&Phone3"), DDE_TIMEOUT);
            phoneNumber = cStringToString(bytes);
            contact = new Contact(fullName, phoneNumber);
            contacts.add(contact);
        } catch (Exception e) {
            logger.error("Cannot get active contacts " + e);
        } finally {
            DDEUtil.disconnectDde(ddeClient);
        }
        return contacts;
    }
    
    @Override
    public void onSessionCreated(final Session session) {
        taskProcessor.add(new Runnable() {
            public void run() {
                // The message is passed as null and becomes an empty string in doShowContact.
                doShowContact(session.getRemoteParty(), null, CREATE_IF_NOT_FOUND);
            }
        });
    }
    
    private static void doShowContact(String phoneNumber, String message, boolean createIfNotFound) {
        try {
            String returnCode = callerId(
                    phoneNumber, 
                    message == null ? "" : message, 
                    CALLER_ID_OPTION);
            // An empty reply always leads to creation, a "2" reply only when creation is enabled;
            // for instance "2" with the flag off, or "1", does nothing.
            if (returnCode.length() == 0 ||
                    (returnCode.equals("2") && createIfNotFound)) {
                returnCode = createContact(phoneNumber);
                // createContact returns null when no record was appended or the exchange failed,
                // and then no record is shown.
                if (returnCode != null) {
                    showRecord(returnCode);
                }
            } else if (returnCode.equals("1")) {
                // NO_ACTIVE_GROUP
            }
        } catch (Exception e) {
            logger.error("cannot show contact " + phoneNumber, e);
        }
    }
    
    /**
     * Sends CallerID as an asynchronous request and blocks until the matching completion arrives.
     * For phone "0123", an empty message and option 2, the item is [CallerID("0123","",2)].
     * Returns the decoded reply, or throws DdeException if none was received.
     */
    private static String callerId(
            final String phoneNumber, 
            final String message, 
            final int dialogBoxOption) throws DdeException {
        // Doubles as the lock and condition object shared by the waiting thread and the completion
        // callback.
        final StringBuilder returnCode = new StringBuilder();
        // set once the answer, possibly empty, is in returnCode
        final boolean[] answered = new boolean[1];
        final DdeClient ddeClient = new DdeClient(APPLICATION, TOPIC);
        ddeClient.connect();
        ddeClient.setEventHandler(new DdeClientEventAdapter() {
            // Id of the getAsync transaction; completions carrying any other transaction id are
            // ignored.
            long asyncCall = 0l;
            {
                // the handler is set, and asyncCall stored, before the answer can be looked at
                ddeClient.setEventHandler(this);
                synchronized (returnCode) {
                    try {
                        asyncCall = ddeClient.getAsync(new DdeItem("[CallerID(\"" + phoneNumber 
                                + QUOTE + "," + QUOTE + message + QUOTE + "," + dialogBoxOption + ")]"));
                    } catch (DdeException e) {
                        logger.error("cannot get async ?!", e);
                        DDEUtil.disconnectDde(ddeClient);
                        // The client is disconnected before rethrowing, and the exception leaves
                        // callerId through the anonymous class creation.
                        throw e;
                    }
                }
            }
            @Override
            public void asyncActionComplete(DdeItem item, 
                    byte[] data, long transactionID) {
                synchronized (returnCode) {
                    if (asyncCall == transactionID) {
                        returnCode.append(cStringToString(data));
                        answered[0] = true;
                        // Wakes the thread waiting below once the matching answer is stored.
                        returnCode.notify();
                    }
                }
            }
            @Override
            public void disconnect(boolean forced) {
                // When the conversation is dropped, the client is disconnected as well.
                DDEUtil.disconnectDde(ddeClient);
            }
        });
        synchronized (returnCode) {
            // The flag is checked under the lock, so an answer that arrived before this point is
            // not waited for again.
            if (!answered[0]) {
                try {
                    // An interrupt ends the wait with answered still false, which leads to the
                    // exception below.
                    returnCode.wait();
                } catch (InterruptedException ie) {
                    // we're giving up
                }
            }
        }
        DDEUtil.disconnectDde(ddeClient);
        // doShowContact catches this exception and logs it.
        if (!answered[0]) {
            throw new DdeException("no answer to CallerID " + phoneNumber);
        }
        return returnCode.toString();
    }
    
    /**
     * Sends SetObject, Goto with the record id, then Refresh on one connection; returns the last
     * reply, or null if any request fails.
     */
    private static String showRecord(String recordID) {
        String returnCode = null;
        DdeClient ddeClient = null;
        try {
            ddeClient = new DdeClient(APPLICATION, TOPIC);
            ddeClient.connect();
            returnCode = getDDERequest(ddeClient, "[RecordObj(SetObject)]");
            returnCode = getDDERequest(
                    ddeClient, 
                    "[RecordObj(Goto, " + recordID + ")]"); 
            returnCode = getDDERequest(ddeClient, "[RecordObj(Refresh)]");
        } catch (Exception e) {
            logger.error("Cannot show record " + recordID + " " + e);
        } finally {
            DDEUtil.disconnectDde(ddeClient);
        }
        return returnCode;
    }
    
    /**
     * Opens the Contact1 work area, appends a record, and writes the number into Phone1. A reply
     * of "0" from Open or Append skips the later steps. Unlock and Close are still sent for the
     * work area. For example, if Open returns "5" and Append returns "123", the calls are
     * Replace(5,"Phone1",...), Unlock(5) and Close(5), and "123" is returned. The result is null
     * when no record was appended.
     */
    private static String createContact(String phoneNumber) {
        String returnCode = null;
        String recordID = null;
        DdeClient ddeClient = null;
        try {
            ddeClient = new DdeClient(APPLICATION, TOPIC);
            ddeClient.connect();
            String workArea = getDDERequest(ddeClient, "[Open(Contact1)]");
            if (!workArea.equals("0")) {
                returnCode = getDDERequest(ddeClient, "[Append(" + workArea + ")]");
                if (!returnCode.equals("0")) {
                    recordID = returnCode;
                    returnCode = getDDERequest(ddeClient,
                            "[Replace("+ workArea 
                            + "," + QUOTE + "Phone1" + QUOTE 
                            + "," + QUOTE + phoneNumber + QUOTE 
                            + ")]");
                    if (returnCode.equals("1")) {
                        // DDE_DATABASE_IN_READONLY_MODE
                    }
                }
            }
            returnCode = getDDERequest(ddeClient, "[Unlock(" + workArea + ")]");
            returnCode = getDDERequest(ddeClient, "[Close(" + workArea + ")]");
        } catch (Exception e) {
            logger.error("Cannot create Contact " + phoneNumber + " " + e);
        } finally {
            DDEUtil.disconnectDde(ddeClient);
        }
        return recordID;
    }
    
    /**
     * Synchronous request with DDE_TIMEOUT; the reply is decoded as a C string.
     */
    private static String getDDERequest(DdeClient ddeClient, String string) throws DdeException {
        return cStringToString(
                ddeClient.get(new DdeItem(string), DDE_TIMEOUT));
    }
    
    /**
     * Convert a C string to a Java String.
     *
     * @param buffer The raw bytes of the C string.
     * @return    The corresponding Java String.
     */
    protected static String cStringToString(byte[] buffer) {
        // Drops the last byte, the terminating NUL, and decodes the rest with the platform default
        // charset: the bytes of "12" followed by 0 give "12".
        return new String(buffer, 0, buffer.length - 1); 
    }
}
