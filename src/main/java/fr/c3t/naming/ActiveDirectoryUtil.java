package fr.c3t.naming;

import java.util.LinkedList;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class ActiveDirectoryUtil {
    private ActiveDirectoryUtil() {
    }

    /**
     * Narrows a user search to the entries whose attribute has that value.
     */
    public static class ActiveDirectoryFilter {
        private final String attribute;
        private final String value;

        public ActiveDirectoryFilter(String attribute, String value) {
            this.attribute = attribute;
            this.value = value;
        }

        @Override
        public String toString() {
            // e.g. attribute department and value Sales give (department=Sales); the value is
            // inserted as given.
            return "(" + attribute + "=" + value + ")";
        }
    }

    /** The DNS domain of the Windows session, e.g. EXAMPLE.COM. */
    public static String getCurrentWindowsDomain() {
        // Null when the session has no DNS domain set.
        return System.getenv("USERDNSDOMAIN");
    }

    /** The current domain as an LDAP name, e.g. DC=EXAMPLE,DC=COM. */
    public static String getCurrentWindowsLdapDomain() {
        return toLdapDomain(getCurrentWindowsDomain());
    }

    public static String getCurrentUser() {
        return System.getProperty("user.name");
    }

    /** The server that logged the Windows session on, without its leading backslashes. */
    public static String getCurrentWindowsDomainServer() {
        String server = System.getenv("LOGONSERVER");
        // LOGONSERVER has the form \\NAME, so e.g. \\DC01 gives DC01.
        return server == null ? null : server.replace("\\", "");
    }

    static String toLdapDomain(String domain) {
        // e.g. example.com gives DC=example,DC=com; case is kept.
        return domain == null ? null : "DC=" + domain.replace(".", ",DC=");
    }

    /**
     * Binds to the server as user@domain, anonymously with a null password.
     */
    static DirContext createContext(String domainName, String userName, String password, String server)
            throws NamingException {
        // A null password drops the principal too, so the bind is anonymous even when a user name
        // is given.
        return NamingUtil.createContext("ldap://" + server,
                password == null ? null : userName + "@" + domainName, password);
    }

    static List<ActiveDirectoryUser> toUsers(List<NamingItem> items) {
        List<ActiveDirectoryUser> users = new LinkedList<ActiveDirectoryUser>();
        // Keeps the order of the items.
        for (NamingItem item : items) {
            users.add(new ActiveDirectoryUser(item));
        }
        return users;
    }
}
