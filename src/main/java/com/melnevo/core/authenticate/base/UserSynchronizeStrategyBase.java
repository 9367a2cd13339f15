package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Strategy for synchronizing the users in the database that were imported from one server of an authentication
 * tool with their current data on that server.
 */
public abstract class UserSynchronizeStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolServiceStrategyBase<ServerDescription> {

	/** Constructor. */
	public UserSynchronizeStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} Synchronizes all users of this server and returns the names of the updated users. */
	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
			UserIndex userIndex, IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
		return synchronizeUsers(optionIndex, userIndex, getUsersForServer(userIndex), messageBroker);
	}

	/**
	 * Returns the users whose authenticator is this server. Returns an empty list if users cannot authenticate at
	 * this tool (no authenticator identifier).
	 */
	public List<User> getUsersForServer(UserIndex userIndex) throws StorageException {
		String identifier = getAuthenticatorIdentifier();
		if (identifier == null) {
			return CollectionUtils.emptyList();
		}
		String authenticator = AuthenticationToolUtils.buildAuthenticator(identifier, getServer().getName());
		return CollectionUtils.filter(userIndex.getAllEntries().extractSecondList(),
				user -> authenticator.equals(user.getAuthenticator()));
	}

	/** Synchronizes the given users and returns the names of those that were found and updated. */
	public List<String> synchronizeUsers(ServerOptionIndex optionIndex, UserIndex userIndex, List<User> users,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException {
		List<String> synchronizedUsers = new ArrayList<>();
		for (User user : users) {
			synchronizeUser(optionIndex, userIndex, user, messageBroker).ifPresent(synchronizedUsers::add);
		}
		return synchronizedUsers;
	}

	/**
	 * Updates the given user from the server.
	 *
	 * @return the name of the synchronized user or empty if the user was not found on the server.
	 */
	protected abstract Optional<String> synchronizeUser(ServerOptionIndex optionIndex, UserIndex userIndex, User user,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, StorageException;

	/**
	 * Returns the identifier of the authenticator of the users of this tool (see
	 * {@link AuthenticationToolUtils#buildAuthenticator(String, String)}), or null if users cannot authenticate at
	 * this tool.
	 */
	protected abstract String getAuthenticatorIdentifier();
}
