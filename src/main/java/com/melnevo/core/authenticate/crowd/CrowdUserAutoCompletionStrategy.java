/*
 * Supplies user-name suggestions for auto-completion by running a prefix search against the
 * configured Crowd server.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/** Crowd implementation of user name auto-completion. */
public class CrowdUserAutoCompletionStrategy extends AutoCompletionStrategyBase<CrowdServerDescription> {

	public CrowdUserAutoCompletionStrategy(NamedServer<CrowdServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected List<String> getSuggestions(String currentInput, int limit) throws AuthenticationToolServiceException {
		// Crowd returns at most limit names that start with currentInput. Each call builds a fresh
		// REST client, and remote failures surface as AuthenticationToolServiceException.
		return CrowdUtils.listUserNamesWithPrefix(getServer(), currentInput, limit);
	}
}
