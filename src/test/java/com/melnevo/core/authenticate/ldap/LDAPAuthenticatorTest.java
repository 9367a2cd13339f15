package com.melnevo.core.authenticate.ldap;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetAddress;

import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.index.LoadedBundles;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;

/**
 * Logs in through the {@link LDAPAuthenticator} against an in-process LDAP server on the loopback interface. The
 * bundle registers the authenticator only if LDAP is licensed; the test calls it directly, after that check.
 */
class LDAPAuthenticatorTest {

	/** The user's password is accepted, a wrong password and an unknown user are refused. */
	@Test
	void logsInAgainstLdapServer() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		// Port 0 lets the server choose a free port, which getListenPort reports once listening.
		// The loopback interface keeps the server off other interfaces.
		config.setListenerConfigs(
				InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// The base entry must exist before the user entry below it can be added.
		server.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
		server.add("dn: uid=alice,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice Smith",
				"givenName: Alice", "sn: Smith", "mail: alice@example.org", "userPassword: secret");
		server.startListening();
		try {
			LDAPServerDescription description = new LDAPServerDescription();
			description.hostname = "127.0.0.1";
			description.port = server.getListenPort();
			description.baseDN = "dc=example,dc=org";
			description.loginAttribute = "uid";
			ServerOptionIndex options = IndexUtils.openGlobalIndex(LoadedBundles.createStorage(),
					ServerOptionIndex.class);
			// The description is stored under the LDAP option name as server "main". The user's
			// identifier suffix and the authenticate argument both refer to that name.
			ServerOptionRegistry.getInstance().putOption("server",
					AuthenticationToolUtils.getOptionName(EAuthenticationTool.LDAP), "main", description, options);

			LDAPAuthenticator authenticator = new LDAPAuthenticator();
			assertThat(authenticator.authenticate(user("alice"), "secret", "main", options)).isTrue();
			assertThat(authenticator.authenticate(user("alice"), "wrong", "main", options)).isFalse();
			// An unknown user gives false rather than an exception.
			assertThat(authenticator.authenticate(user("bob"), "secret", "main", options)).isFalse();
		} finally {
			// true also closes open client connections.
			server.shutDown(true);
		}
	}

	/** Returns a user of the LDAP server "main" with the given name. */
	private static User user(String name) {
		// The empty fields are not needed for the login; the last argument ties the user to the
		// LDAP server "main".
		return new User(name, "", "", "", LDAPAuthenticator.IDENTIFIER + ":main");
	}
}
