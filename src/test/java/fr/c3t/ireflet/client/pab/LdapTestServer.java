/*
 * Starts an UnboundID in-memory LDAP server loaded from the LDIF stub file and returns its host
 * and port for the tests' connector properties. Each call starts a new server.
 */
package fr.c3t.ireflet.client.pab;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

/**
 * Serves stubs/users.ldif on a free loopback port, for the test JVM's lifetime.
 */
class LdapTestServer {
    static String start() {
        try {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
            // A null schema turns off schema checking, so the stub entries need not match standard
            // object classes.
            config.setSchema(null);
            // Port 0 lets the system choose a free port on loopback, and getListenPort then
            // reports it.
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
            InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
            // Passing true clears the directory before the import.
            server.importFromLDIF(true, "stubs/users.ldif");
            server.startListening();
            return "127.0.0.1:" + server.getListenPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
