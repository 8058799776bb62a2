/*
 * Checks that ActiveDirectoryPabConnector, given a domain and an LDAP base but no group, lists
 * every user of the in-memory directory, with one contact per phone number.
 */
package fr.c3t.ireflet.client.pab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ActiveDirectoryPabConnectorTest {
    static {
        String ad = ActiveDirectoryPabConnector.class.getName();
        System.setProperty(ad + ".domainName", "example.com");
        // Without a group property the list also holds the user left out by the group test, and
        // the whole list is in name order.
        System.setProperty(ad + ".ldapDomain", "dc=example,dc=com");
        System.setProperty(ad + ".activeDirectoryServer", LdapTestServer.start());
    }

    @Test
    void listsTheOfficeHomeAndMobileNumbersOfEveryUser() {
        assertEquals("[Anne Martin <01 02 03 04 05>, Jean Dupont <+33 1 23 45 67 89>, Jean Dupont <01 98 76 54 32>, "
                + "Jean Dupont <06 01 02 03 04>, Paul Durand <06 11 22 33 44>]",
                new ActiveDirectoryPabConnector().getContacts(null).toString());
    }
}
