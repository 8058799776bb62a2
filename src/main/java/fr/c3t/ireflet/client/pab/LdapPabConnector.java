/*
 * Builds the address book once, from an LDAP directory, when the connector is created. It opens a
 * context with the configured URL and credentials, runs a single search under the configured base
 * and filter, and maps each result to contacts using configured attribute names. The context is
 * closed on every path. A NamingException is logged and leaves the contacts empty.
 */
package fr.c3t.ireflet.client.pab;

import fr.c3t.ireflet.client.pim.Contact;
import fr.c3t.naming.NamingItem;
import fr.c3t.naming.NamingUtil;
import fr.c3t.util.Strings;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.apache.log4j.Logger;

public class LdapPabConnector extends PabConnector {
    private static Logger logger = Logger.getLogger(LdapPabConnector.class);

    private static final String USER_NAME =
            System.getProperty(LdapPabConnector.class.getName() + ".userName");
    private static final String PASSWORD =
            System.getProperty(LdapPabConnector.class.getName() + ".password");
    private static final String URL =
            System.getProperty(LdapPabConnector.class.getName() + ".url");
    private static final String SEARCH_BASE =
            System.getProperty(LdapPabConnector.class.getName() + ".searchBase");
    private static final String SEARCH_FILTER =
            System.getProperty(LdapPabConnector.class.getName() + ".searchFilter");
    private static final String FIRST_NAME_ATTRIBUTE =
            System.getProperty(LdapPabConnector.class.getName() + ".firstName.attribute");
    private static final String LAST_NAME_ATTRIBUTE =
            System.getProperty(LdapPabConnector.class.getName() + ".lastName.attribute");
    /**
     * A comma-separated list of attribute names; every entry found can yield one contact per
     * listed attribute.
     */
    private static final String PHONE_NUMBER_ATTRIBUTES =
            System.getProperty(LdapPabConnector.class.getName() + ".phoneNumber.attributes");

    /**
     * This field initializer runs before the constructor body, so the attribute list is ready when
     * createContacts uses it.
     */
    private final List<String> phoneNumberAttributes = Strings.parseList(PHONE_NUMBER_ATTRIBUTES, ",");

    public LdapPabConnector() {
        DirContext context = null;
        try {
            context = NamingUtil.createContext(URL, USER_NAME, PASSWORD);
            List<NamingItem> namingItems = NamingUtil.search(context, SEARCH_BASE, SEARCH_FILTER, null);
            contacts.addAll(createContacts(namingItems));
        } catch (NamingException e) {
            logger.error("cannot connect to ldap server " + URL + " ?!", e);
        } finally {
            // This runs whether or not the search succeeded, so the context can still be null here
            // if createContext threw.
            NamingUtil.close(context);
        }
    }

    /**
     * A null search result maps to Collections.emptyList(), which adds nothing when passed to
     * addAll.
     */
    private List<Contact> createContacts(List<NamingItem> namingItems) {
        if(namingItems != null) {
            List<Contact> contacts = new LinkedList<Contact>();
            for (NamingItem namingItem : namingItems) {
                // The first-name and last-name values are read by their configured attribute names
                // and joined by getFullName, so the order follows firstNameAfterLastName.
                String fullName = getFullName(namingItem.get(FIRST_NAME_ATTRIBUTE), namingItem.get(LAST_NAME_ATTRIBUTE));
                for (String phoneNumberAttribute : phoneNumberAttributes) {
                    createContact(contacts, fullName, namingItem.get(phoneNumberAttribute));
                }
            }
            return contacts;
        }
        return Collections.emptyList();
    }
}
