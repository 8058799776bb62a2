/*
 * Checks that ActiveDirectoryPabConnector, given a group property, lists only that group's members
 * from the in-memory directory, with one contact per phone number.
 */
package fr.c3t.ireflet.client.pab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ActiveDirectoryGroupPabConnectorTest {
    static {
        String ad = ActiveDirectoryPabConnector.class.getName();
        System.setProperty(ad + ".domainName", "example.com");
        // These properties are set in a static initializer, so they exist before any test creates
        // the connector. The address comes from a directory server started here.
        System.setProperty(ad + ".activeDirectoryServer", LdapTestServer.start());
        System.setProperty(ad + ".activeDirectoryGroup", "Support");
    }

    @Test
    void listsOnlyTheGroupMembers() {
        assertEquals("[Jean Dupont <+33 1 23 45 67 89>, Jean Dupont <01 98 76 54 32>, Jean Dupont <06 01 02 03 04>, "
                + "Paul Durand <06 11 22 33 44>]",
                new ActiveDirectoryPabConnector().getContacts(null).toString());
    }
}
