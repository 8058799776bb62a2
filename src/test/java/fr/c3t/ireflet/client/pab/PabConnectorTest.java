/*
 * Checks PabConnector's static helpers with every normalisation property set at once. It covers
 * how createContact rewrites a number, which inputs it drops, and the name order given by
 * getFullName.
 */
package fr.c3t.ireflet.client.pab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.c3t.ireflet.client.pim.Contact;

import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PabConnectorTest {
    static {
        String pab = PabConnector.class.getName();
        System.setProperty(pab + ".replacePlusBy00", "true");
        System.setProperty(pab + ".extractNumber", "true");
        System.setProperty(pab + ".phoneNumber.firstCharactersToRemove", "2");
        System.setProperty(pab + ".phoneNumber.prefix", "9");
        System.setProperty(pab + ".phoneNumber.suffix", "#");
        System.setProperty(pab + ".firstNameAfterLastName", "true");
    }

    @Test
    void normalisesInOrderPlusDigitsCutPrefixAndSuffix() {
        List<Contact> contacts = new LinkedList<Contact>();
        // Traced: "+33 (1) 23" becomes "0033 (1) 23", then the digits "0033123". Cutting two
        // characters leaves "33123", and the prefix and suffix give "933123#".
        PabConnector.createContact(contacts, "x", "+33 (1) 23");
        // Input that is digitless, empty or null adds no contact, so only one contact remains.
        PabConnector.createContact(contacts, "x", "no digits");
        PabConnector.createContact(contacts, "x", "");
        PabConnector.createContact(contacts, "x", null);
        assertEquals("[x <933123#>]", contacts.toString());
    }

    @Test
    void putsTheFirstNameAfterTheLastName() {
        assertEquals("Dupont Jean", PabConnector.getFullName("Jean", "Dupont"));
    }
}
