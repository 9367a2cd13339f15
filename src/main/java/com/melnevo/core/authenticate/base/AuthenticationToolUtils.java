package com.melnevo.core.authenticate.base;

import com.melnevo.core.authenticate.crowd.CrowdProvider;
import com.melnevo.core.authenticate.github.GitHubProvider;
import com.melnevo.core.authenticate.ldap.LDAPProvider;
import com.melnevo.core.authenticate.tfs.TfsAuthorizationProvider;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Provides basic utilities which both {@link IAuthenticationToolProvider} and
 * {@link AuthenticationToolStrategyBase} use.
 */
public class AuthenticationToolUtils {

	/**
	 * Builds the identifier of an authenticator backed by a specific server, i.e. the identifier of the
	 * authenticator and the name of the server separated by a colon.
	 */
	public static String buildAuthenticator(String authenticatorIdentifier, String serverName) {
		// Example: identifier "ldap" with server "corp" gives "ldap:corp".
		return authenticatorIdentifier + ":" + serverName;
	}

	/** Returns the names of all servers configured for the given authentication tool. */
	public static List<String> getServerNames(EAuthenticationTool tool, ServerOptionIndex optionIndex)
			throws StorageException {
		ArrayList<String> serverNames = new ArrayList<>();
		ServerOptionRegistry serverRegistry = ServerOptionRegistry.getInstance();
		// Only keys containing '/' count as servers, and every slash is stripped, so for example
		// "/corp" gives "corp".
		for (String entry : serverRegistry.getServerOptions(getOptionName(tool), optionIndex).keySet()) {
			if (!entry.contains("/")) {
				// only entries containing a slash are collected
				continue;
			}
			serverNames.add(entry.replace("/", ""));
		}
		return serverNames;
	}

	/** Returns the option name for the given authentication tool. */
	public static String getOptionName(EAuthenticationTool authenticationTool) {
		// Example: GITHUB gives "auth.github.server", which must match the names registered in
		// BundleContext.
		return "auth." + authenticationTool.name().toLowerCase() + ".server";
	}

	/** Returns the provider for the given {@link EAuthenticationTool}. */
	public static IAuthenticationToolProvider getProvider(EAuthenticationTool authenticationTool) {
		// Each call returns a new provider instance.
		switch (authenticationTool) {
		case CROWD:
			return new CrowdProvider();
		case LDAP:
			return new LDAPProvider();
		case GITHUB:
			return new GitHubProvider();
		case TFS:
			return new TfsAuthorizationProvider();
		}

		// Reached only for a tool with no case above; the assertion fails and null is returned
		// only if it does not throw.
		CCSMAssert.fail("Authentication tool is not supported.");
		return null;
	}
}
