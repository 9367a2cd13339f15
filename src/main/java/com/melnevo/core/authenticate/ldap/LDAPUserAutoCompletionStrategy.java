package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * {@link AutoCompletionStrategyBase} implementation for LDAP users.
 */
public class LDAPUserAutoCompletionStrategy extends AutoCompletionStrategyBase<LDAPServerDescription> {

	/**
	 * Creates a new logic instance for communicating with the given server.
	 */
	public LDAPUserAutoCompletionStrategy(NamedServer<LDAPServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected List<String> getSuggestions(String currentInput, int limit) throws AuthenticationToolServiceException {
		// Suggestions are user names on this server starting with the typed prefix, capped at
		// limit entries.
		return LDAPUtils.listUserNamesWithPrefix(getServer().getDescription(), currentInput, limit);
	}
}
