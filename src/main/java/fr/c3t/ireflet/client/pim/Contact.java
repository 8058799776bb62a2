package fr.c3t.ireflet.client.pim;

import fr.c3t.util.CheckArgument;

import java.io.Serializable;

/**
 * Identity is the extension alone. Two contacts with the same extension but different names are
 * equal and collapse to one in a set.
 */
public class Contact implements Serializable {
    private static final long serialVersionUID = 9118025583146957927L;
    private String extension;
    private String fullName;
    
    /**
     * Both setters reject null, so equals and hashCode never see a null extension.
     */
    public Contact(String fullName, String extension) {
        setExtension(extension);
        setFullName(fullName);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Contact) {
            return extension.equals(((Contact) obj).getExtension());
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return extension.hashCode();
    }

    @Override
    public String toString() {
        return fullName + " <" + extension + ">";
    }
    
    /**
     * Returns the extension.
     * @return The extension to return.
     */
    public String getExtension() {
        return extension;
    }
    /**
     * Sets the extension.
     * @param extension The extension to set.
     */
    public void setExtension(String extension) {
        CheckArgument.nonNull(extension, "extension must be not null");
        this.extension = extension;
    }
    /**
     * Returns the fullName.
     * @return The fullName to return.
     */
    public String getFullName() {
        return fullName;
    }
    /**
     * Sets the fullName.
     * @param fullName The fullName to set.
     */
    public void setFullName(String fullName) {
        CheckArgument.nonNull(fullName, "fullName must be not null");
        this.fullName = fullName;
    }
}
