/*
 * Hooks TFS Authorization servers into the shared user import machinery, but refuses every import.
 * The constructor only passes the server description and logger to UserImportDelegateBase.
 * updateOrImportUser throws for any input, so callers get an AuthenticationToolServiceException
 * instead of an Optional result.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.UserImportDelegateBase;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Imports users from TFS Authorization servers.
 */
public class TfsUserImportDelegate extends UserImportDelegateBase<TfsAuthorizationServerDescription> {

	/**
	 * Creates a TfsUserImportDelegate
	 *
	 * @param serviceResource
	 *            TFS server description.
	 * @param logger
	 *            The logger for returning Errors
	 */
	public TfsUserImportDelegate(NamedServer<TfsAuthorizationServerDescription> serviceResource, ILogger logger) {
		super(serviceResource, logger);
	}

	@Override
	public Optional<User> updateOrImportUser(String username, UserIndex userIndex, ServerOptionIndex options,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException {
		// Thrown before any argument is read, so null or unknown usernames, indexes and brokers
		// all fail in the same way.
		throw new AuthenticationToolServiceException("Cannot import users from TFS Authorization server.");
	}

}
