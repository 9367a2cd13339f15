package com.melnevo.core.authenticate.base;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Strategy for importing a single user from an authentication tool. Importing a user that already exists updates
 * it from the server.
 */
public abstract class UserImportStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends ImportStrategyBase<ServerDescription> {

	/** Constructor. */
	public UserImportStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} Returns the name of the imported user. */
	@Override
	protected Object performImport(HttpQuery query, UserGroupIndex groupIndex, UserIndex userIndex,
			ServerOptionIndex optionIndex, String userName, IMessageBroker messageBroker)
			throws AuthenticationToolServiceException, ServiceException, StorageException {
		Optional<User> user = importUser(userName, userIndex, optionIndex, messageBroker);
		if (user.isEmpty()) {
			throw new BadRequestException(
					"User '" + userName + "' was not found on server '" + getServer().getName() + "'.");
		}
		return user.get().getUsername();
	}

	/**
	 * Imports or updates the user with the given name from the server.
	 *
	 * @return the imported user or empty if the server does not know the user.
	 */
	protected abstract Optional<User> importUser(String userName, UserIndex userIndex, ServerOptionIndex optionIndex,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException;

	/** {@inheritDoc} */
	@Override
	protected String getUserOrGroup() {
		return "user";
	}
}
