package fr.c3t.naming;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * LDAP through JNDI.
 */
public class NamingUtil {
    private static Logger logger = Logger.getLogger(NamingUtil.class);

    private NamingUtil() {
    }

    /**
     * Binds to the LDAP URL as user with a simple bind, anonymously without a user.
     */
    public static DirContext createContext(String url, String user, String password) throws NamingException {
        Hashtable<String, String> environment = new Hashtable<String, String>();
        // The JDK's own LDAP provider.
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, url);
        if (user != null) {
            environment.put(Context.SECURITY_AUTHENTICATION, "simple");
            environment.put(Context.SECURITY_PRINCIPAL, user);
            // A null password is sent as an empty one.
            environment.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        } else {
            // Without a user, no credentials are sent at all.
            environment.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        return new InitialDirContext(environment);
    }

    /**
     * The entries under base, in its whole subtree, that match the filter, with the given
     * attributes (all with null).
     */
    public static List<NamingItem> search(DirContext context, String base, String filter, String[] attributes)
            throws NamingException {
        SearchControls controls = new SearchControls();
        // Searches base and every level below it, not just its direct children.
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(attributes);
        List<NamingItem> items = new LinkedList<NamingItem>();
        // Names are full distinguished names from getNameInNamespace, so they can be read again
        // through the same context.
        NamingEnumeration<SearchResult> results = context.search(base, filter, controls);
        // All results are read into memory before the list is returned.
        while (results.hasMore()) {
            SearchResult result = results.next();
            items.add(new NamingItem(result.getNameInNamespace(), result.getAttributes()));
        }
        return items;
    }

    /** Closes the context and its connection, if there is one. */
    public static void close(DirContext context) {
        if (context != null) {
            try {
                // Close failures are logged, not thrown, so this can sit in a finally block
                // without hiding the first error.
                context.close();
            } catch (NamingException e) {
                logger.error("cannot close ldap context ?!", e);
            }
        }
    }
}
