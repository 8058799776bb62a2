package fr.c3t.naming;

import java.util.LinkedList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

import org.apache.log4j.Logger;

/**
 * An Active Directory group, an entry of class group whose member attribute names its users.
 */
public class ActiveDirectoryGroup {
    private static Logger logger = Logger.getLogger(ActiveDirectoryGroup.class);

    private ActiveDirectoryGroup() {
    }

    /**
     * The members of the group of that common name, under the domain's LDAP name; null when the
     * directory cannot be read.
     */
    public static List<ActiveDirectoryUser> getUsers(String domainName, String userName, String password,
            String server, String groupName) {
        DirContext context = null;
        try {
            context = ActiveDirectoryUtil.createContext(domainName, userName, password, server);
            List<NamingItem> members = new LinkedList<NamingItem>();
            // Every group of that common name anywhere under the domain is read. Members of
            // several matching groups are all added, duplicates included.
            for (NamingItem group : NamingUtil.search(context, ActiveDirectoryUtil.toLdapDomain(domainName),
                    "(&(objectClass=group)(cn=" + groupName + "))", null)) {
                // Only the member attribute is read. Each value is a member's distinguished name,
                // whose entry is then read with all its attributes.
                Attribute member = context.getAttributes(group.toString(), new String[] {"member"}).get("member");
                for (NamingEnumeration<?> names = member.getAll(); names.hasMore();) {
                    String name = String.valueOf(names.next());
                    members.add(new NamingItem(name, context.getAttributes(name)));
                }
            }
            return ActiveDirectoryUtil.toUsers(members);
        } catch (NamingException e) {
            logger.error("cannot read group " + groupName + " on " + server + " ?!", e);
            return null;
        } finally {
            // Closed on every path, including the failing ones.
            NamingUtil.close(context);
        }
    }
}
