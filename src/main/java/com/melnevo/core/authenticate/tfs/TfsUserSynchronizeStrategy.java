/*
 * Synchronization strategy for TFS Authorization servers that supports neither authentication nor
 * user synchronization. The constructor only forwards its arguments to
 * UserSynchronizeStrategyBase. The two overrides report this: one returns no authenticator
 * identifier, and the other throws for every user passed in.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserSynchronizeStrategyBase;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Synchronizes users with TFS Authorization server.
 */
public class TfsUserSynchronizeStrategy extends UserSynchronizeStrategyBase<TfsAuthorizationServerDescription> {

	/**
	 * Creates a TfsUserSynchronizeStrategy.
	 */
	public TfsUserSynchronizeStrategy(NamedServer<TfsAuthorizationServerDescription> serviceResource, ILogger logger) {
		super(serviceResource, logger);
	}

	/**
	 * The result is null rather than an empty string, because there is no TFS authenticator to
	 * name.
	 */
	@Override
	protected String getAuthenticatorIdentifier() {
		// It's not possible to authenticate against TFS
		return null;
	}

	@Override
	protected Optional<String> synchronizeUser(ServerOptionIndex serverOptionIndex, UserIndex userIndex, User user,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException {
		// Every user, including null, ends here with an exception, so no Optional is ever returned
		// from this method.
		throw new AuthenticationToolServiceException("Cannot import users from TFS Authorization server.");
	}

}
