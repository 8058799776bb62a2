/*
 * Serves as the common base of the address-book connectors. Subclasses fill the protected contacts
 * list through getFullName and createContact, which apply number and name formatting settings read
 * once from system properties. getContacts hands callers a copy taken under the instance lock.
 */
package fr.c3t.ireflet.client.pab;

import fr.c3t.ireflet.client.pim.Contact;
import fr.c3t.ireflet.client.pim.PimConnector;
import fr.c3t.util.Strings;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class PabConnector extends PimConnector {
    private static Logger logger = Logger.getLogger(PabConnector.class);

    protected static final String PHONE_NUMBER_SEPARATOR = ",";
    protected static final boolean REPLACE_PLUS_BY_00 =
            Boolean.getBoolean(PabConnector.class.getName() + ".replacePlusBy00");
    protected static final boolean EXTRACT_NUMBER =
            Boolean.getBoolean(PabConnector.class.getName() + ".extractNumber");
    protected static final String PREFIX_TO_ADD =
            System.getProperty(PabConnector.class.getName() + ".phoneNumber.prefix", "");
    protected static final String SUFFIX_TO_ADD =
            System.getProperty(PabConnector.class.getName() + ".phoneNumber.suffix", "");
    /**
     * With the default 0, nothing is removed from the start of the number.
     */
    protected static final int FIRST_CHARACTERS_TO_REMOVE =
            Integer.getInteger(PabConnector.class.getName() + ".phoneNumber.firstCharactersToRemove", 0);
    protected static final boolean FIRST_NAME_AFTER_LAST_NAME =
            Boolean.getBoolean(PabConnector.class.getName() + ".firstNameAfterLastName");

    /**
     * Subclasses write to this list directly; getContacts copies it under the instance lock.
     */
    protected final List<Contact> contacts = new LinkedList<Contact>();

    /**
     * The criterion is ignored: a copy of the whole loaded list is always returned, taken while no
     * reload (synchronized on this connector) changes it.
     */
    @Override
    public synchronized List<Contact> getContacts(String criterion) {
        return new LinkedList<Contact>(contacts);
    }
    
    protected static String getFullName(String firstName, String lastName) {
        // For example, first name "A" and last name "B" give "A B", or "B A" when the flag is set.
        // A null part becomes the text "null" through string concatenation.
        return FIRST_NAME_AFTER_LAST_NAME ? lastName + " " + firstName : firstName + " " + lastName;
    }

    protected static void createContact(List<Contact> contacts, String fullName, String phoneNumber) {
        // The steps run in a fixed order: replace "+", extract the number, cut leading characters,
        // then add the prefix and suffix.
        if (!Strings.isEmpty(phoneNumber)) {
            if (REPLACE_PLUS_BY_00) {
                // For example, "+33 1 23" becomes "0033 1 23".
                phoneNumber = phoneNumber.replace("+", "00");
            }
            if (EXTRACT_NUMBER) {
                phoneNumber = Strings.extractNumber(phoneNumber);
            }
            // The number is checked again after the transformations so that a value left empty
            // adds no contact.
            if (!Strings.isEmpty(phoneNumber)) {
                // For example, removing 2 characters turns "0033123" into "33123", and a prefix
                // "0" then gives "033123". A count larger than the number's length makes substring
                // throw StringIndexOutOfBoundsException.
                phoneNumber = phoneNumber.substring(FIRST_CHARACTERS_TO_REMOVE);
                phoneNumber = PREFIX_TO_ADD + phoneNumber + SUFFIX_TO_ADD;
                contacts.add(new Contact(fullName, phoneNumber));
            }
        }
    }
}
