/*
 * Builds the address book once, from Active Directory, when the connector is created. Connection
 * settings are read from system properties named after this class; most of them fall back to what
 * ActiveDirectoryUtil reports for the current Windows session. Either every directory user or only
 * the members of one configured group are fetched. Each user is then turned into contacts through
 * the inherited createContact, and the results are appended to the inherited contacts list.
 */
package fr.c3t.ireflet.client.pab;

import fr.c3t.ireflet.client.pim.Contact;
import fr.c3t.naming.ActiveDirectoryGroup;
import fr.c3t.naming.ActiveDirectoryUser;
import fr.c3t.naming.ActiveDirectoryUtil;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ActiveDirectoryPabConnector extends PabConnector {
    private static Logger logger = Logger.getLogger(ActiveDirectoryPabConnector.class);

    private static final String DOMAIN_NAME =
            System.getProperty(ActiveDirectoryPabConnector.class.getName() + ".domainName",
                    ActiveDirectoryUtil.getCurrentWindowsDomain());
    private static final String LDAP_DOMAIN =
            System.getProperty(ActiveDirectoryPabConnector.class.getName() + ".ldapDomain",
                    ActiveDirectoryUtil.getCurrentWindowsLdapDomain());
    private static final String USER_NAME =
            System.getProperty(ActiveDirectoryPabConnector.class.getName() + ".userName",
                    ActiveDirectoryUtil.getCurrentUser());
    private static final String ACTIVE_DIRECTORY_SERVER =
            System.getProperty(ActiveDirectoryPabConnector.class.getName() + ".activeDirectoryServer",
                    ActiveDirectoryUtil.getCurrentWindowsDomainServer());
    /**
     * This property has no fallback, so when it is unset a null password is passed to both
     * directory calls.
     */
    private static final String PASSWORD =
            System.getProperty(ActiveDirectoryPabConnector.class.getName() + ".password");
    /**
     * When this is unset, the whole directory is read; when it is set, only that group's users are
     * read.
     */
    private static final String ACTIVE_DIRECTORY_GROUP =
            System.getProperty(ActiveDirectoryPabConnector.class.getName() + ".activeDirectoryGroup");

    public ActiveDirectoryPabConnector() {
        List<ActiveDirectoryUser> activeDirectoryUsers = null;
        // The two branches take different arguments: the group lookup takes no LDAP domain, and
        // the all-users lookup takes an empty filter array, so no filter is applied.
        if(ACTIVE_DIRECTORY_GROUP == null) {
        	activeDirectoryUsers = ActiveDirectoryUser.getActiveDirectoryUsers(
                DOMAIN_NAME, LDAP_DOMAIN, USER_NAME, PASSWORD, ACTIVE_DIRECTORY_SERVER, new ActiveDirectoryUtil.ActiveDirectoryFilter[0]);
        	
        } else {
        	activeDirectoryUsers = ActiveDirectoryGroup.getUsers(
            		DOMAIN_NAME, USER_NAME, PASSWORD, ACTIVE_DIRECTORY_SERVER, ACTIVE_DIRECTORY_GROUP);
        }
        // Contacts are loaded only here, in the constructor, and nothing in this class reloads
        // them later.
        contacts.addAll(createContacts(activeDirectoryUsers));
    }

    /**
     * Each user gets one full name and up to three contacts: office, home and mobile.
     * createContact skips empty numbers, so a user with only a mobile yields one contact, and a
     * null user list yields an empty result.
     */
    private List<Contact> createContacts(List<ActiveDirectoryUser> activeDirectoryUsers) {
        List<Contact> contacts = new LinkedList<Contact>();
        if(activeDirectoryUsers != null) {
            for (ActiveDirectoryUser activeDirectoryUser : activeDirectoryUsers) {
                String fullName = getFullName(activeDirectoryUser.getFirstName(), activeDirectoryUser.getLastName());
                createContact(contacts, fullName, activeDirectoryUser.getTelephonenumber());
                createContact(contacts, fullName, activeDirectoryUser.getHomePhone());
                createContact(contacts, fullName, activeDirectoryUser.getMobile());
            }
        }
        return contacts;
    }
}
