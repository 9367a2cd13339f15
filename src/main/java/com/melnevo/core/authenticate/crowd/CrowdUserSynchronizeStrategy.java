/*
 * Synchronization strategy that refreshes an existing local user from the Crowd server and reports
 * which user names were kept in step. It identifies itself with the Crowd authenticator
 * identifier.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

public class CrowdUserSynchronizeStrategy extends UserSynchronizeStrategyBase<CrowdServerDescription> {

	public CrowdUserSynchronizeStrategy(NamedServer<CrowdServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	@Override
	protected Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex, User user,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
		Optional<User> updatedUser = CrowdUtils.updateOrImportUser(user.getUsername(), getServer(), userIndex,
				messageBroker);
		// A user no longer on Crowd is only logged, not treated as an error, and the local index
		// entry is left unchanged.
		if (!updatedUser.isPresent()) {
			getLogger().warn("User was not found on server: " + user.getUsername());
			return Optional.empty();
		}
		return Optional.of(user.getUsername());
	}

	@Override
	protected String getAuthenticatorIdentifier() {
		// This is the same identifier that findUser combines with the server name when it builds
		// each imported user's authenticator.
		return CrowdAuthenticator.IDENTIFIER;
	}
}
