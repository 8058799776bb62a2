package fr.c3t.naming;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * One directory entry: its name and attributes.
 */
public class NamingItem {
    private final String name;
    private final Attributes attributes;

    public NamingItem(String name, Attributes attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    /**
     * The attribute's first value as text; null when the entry has none.
     */
    public String get(String attributeName) {
        try {
            Attribute attribute = attributes.get(attributeName);
            // Only the first of several values is returned; non-string values go through
            // String.valueOf.
            return attribute == null || attribute.size() == 0 ? null : String.valueOf(attribute.get());
        } catch (NamingException e) {
            // A read failure counts as no value.
            return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
