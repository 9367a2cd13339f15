/*
 * Strategy variant of the TFS user import that never imports anyone. The constructor only forwards
 * the server description and logger to UserImportStrategyBase. This override of the protected
 * importUser hook rejects every request with an AuthenticationToolServiceException, so no user is
 * ever created from a TFS server.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportStrategyBase;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Imports users from TFS Authorization servers.
 */
public class TfsUserImportStrategy extends UserImportStrategyBase<TfsAuthorizationServerDescription> {

	/**
	 * Creates a TfsUserImportStrategy
	 *
	 * @param serviceResource
	 *            TFS server description.
	 * @param logger
	 *            The logger for returning Errors
	 */
	public TfsUserImportStrategy(NamedServer<TfsAuthorizationServerDescription> serviceResource, ILogger logger) {
		super(serviceResource, logger);
	}

	@Override
	protected Optional<User> importUser(String username, UserIndex userIndex, ServerOptionIndex serverOptionIndex,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException {
		// Raised before any argument is touched, so the outcome does not depend on the username,
		// the indexes or the message broker.
		throw new AuthenticationToolServiceException("Cannot import users from TFS Authorization server.");
	}

}
