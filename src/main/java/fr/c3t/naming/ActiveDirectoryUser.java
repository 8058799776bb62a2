/*
 * Wraps one directory entry found by a user search and reads its name and phone attributes by
 * their LDAP names. The static search builds an AND filter from objectClass=user and each given
 * filter, then binds through ActiveDirectoryUtil. It wraps every match and closes the context on
 * success and failure alike.
 */
package fr.c3t.naming;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.apache.log4j.Logger;

/**
 * An Active Directory user, an entry of class user.
 */
public class ActiveDirectoryUser {
    private static Logger logger = Logger.getLogger(ActiveDirectoryUser.class);

    private final NamingItem item;

    ActiveDirectoryUser(NamingItem item) {
        this.item = item;
    }

    /**
     * The users under the LDAP domain that every filter matches; null when the directory cannot
     * be read.
     */
    public static List<ActiveDirectoryUser> getActiveDirectoryUsers(String domainName, String ldapDomain,
            String userName, String password, String server, ActiveDirectoryUtil.ActiveDirectoryFilter[] filters) {
        // Example: the filters (department=Sales) and (l=Paris) give
        // (&(objectClass=user)(department=Sales)(l=Paris)). An empty array gives
        // (&(objectClass=user)), which matches every user.
        StringBuilder filter = new StringBuilder("(&(objectClass=user)");
        for (ActiveDirectoryUtil.ActiveDirectoryFilter activeDirectoryFilter : filters) {
            filter.append(activeDirectoryFilter);
        }
        filter.append(")");
        DirContext context = null;
        try {
            context = ActiveDirectoryUtil.createContext(domainName, userName, password, server);
            return ActiveDirectoryUtil.toUsers(NamingUtil.search(context, ldapDomain, filter.toString(), null));
        } catch (NamingException e) {
            logger.error("cannot read users of " + ldapDomain + " on " + server + " ?!", e);
            return null;
        } finally {
            NamingUtil.close(context);
        }
    }

    /**
     * Each getter returns the attribute's first value as text, or null when the entry lacks it.
     */
    public String getFirstName() {
        return item.get("givenName");
    }

    public String getLastName() {
        return item.get("sn");
    }

    public String getTelephonenumber() {
        return item.get("telephoneNumber");
    }

    public String getHomePhone() {
        return item.get("homePhone");
    }

    public String getMobile() {
        return item.get("mobile");
    }
}
