/*
 * Checks that LdapPabConnector, pointed at the in-memory directory with a search base and filter,
 * turns each matching entry into one contact per configured phone attribute that holds a value.
 */
package fr.c3t.ireflet.client.pab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LdapPabConnectorTest {
    static {
        String ldap = LdapPabConnector.class.getName();
        System.setProperty(ldap + ".url", "ldap://" + LdapTestServer.start());
        System.setProperty(ldap + ".searchBase", "dc=example,dc=com");
        // The filter keeps two surnames, so the third user of the directory is not listed.
        System.setProperty(ldap + ".searchFilter", "(|(sn=Dupont)(sn=Martin))");
        System.setProperty(ldap + ".firstName.attribute", "givenName");
        System.setProperty(ldap + ".lastName.attribute", "sn");
        System.setProperty(ldap + ".phoneNumber.attributes", "telephoneNumber, mobile");
    }

    @Test
    void listsOneContactPerPhoneAttributeOfTheMatchingEntries() {
        assertEquals("[Anne Martin <01 02 03 04 05>, Jean Dupont <+33 1 23 45 67 89>, Jean Dupont <06 01 02 03 04>]",
                new LdapPabConnector().getContacts(null).toString());
    }
}
