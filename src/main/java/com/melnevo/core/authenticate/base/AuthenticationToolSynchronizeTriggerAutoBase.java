package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Downloads all groups and their users from a server (as specified by subclasses) and synchronizes the local users
 * and groups accordingly.
 */
public abstract class AuthenticationToolSynchronizeTriggerAutoBase extends OptionScheduledTriggerBase {

	@Override
	public void execute() throws StorageException {
		// All four indices come from the global partition and are opened with no extra selector
		// argument.
		SchemaAwareStorageSystem globalStorage = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		ServerOptionIndex optionIndex = globalStorage
				.openGlobalIndex(ServerOptionIndex.class, null);
		ExternalCredentialsIndex externalCredentialsIndex = globalStorage
				.openGlobalIndex(ExternalCredentialsIndex.class, null);
		UserGroupIndex groupIndex = globalStorage.openGlobalIndex(UserGroupIndex.class, null);
		UserIndex userIndex = globalStorage.openGlobalIndex(UserIndex.class, null);

		// Authentication and service failures are only logged so the trigger finishes, while
		// StorageException still propagates to the caller.
		try {
			synchronize(optionIndex, externalCredentialsIndex, groupIndex, userIndex);
		} catch (AuthenticationToolServiceException | ServiceException e) {
			getLogger().error("Failed to synchronize with " + getToolProvider().getAuthenticationTool() + " server "
					+ getServerName() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public ETriggerCost getExpectedCost() {
		// Marked expensive because it contacts the remote server and may touch every group and
		// user.
		return ETriggerCost.EXPENSIVE;
	}

	/** Returns the name of the server. */
	protected String getServerName() {
		// An option-scheduled parameter carries the option name and a selector, and the selector
		// is used as the server name.
		String parameter = jobDescriptor.getParameter();
		CCSMAssert.isNotNull(parameter, "Trigger was not scheduled by an option!");
		Pair<String, String> nameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(parameter);
		return nameAndSelector.getSecond();
	}

	/** Returns the provider for the authentication tool whose users this trigger synchronizes. */
	protected abstract IAuthenticationToolProvider getToolProvider();

	/** Synchronizes group users. */
	protected void synchronize(ServerOptionIndex optionIndex, ExternalCredentialsIndex externalCredentialsIndex,
			UserGroupIndex groupIndex, UserIndex userIndex)
			throws AuthenticationToolServiceException, StorageException, ServiceException {
		// This variant always does a full synchronization; the manual subclass overrides it to
		// support a single group.
		synchronizeAllGroupsAndUsers(optionIndex, externalCredentialsIndex, groupIndex, userIndex);
	}

	/**
	 * Synchronizes all groups and users with this trigger's server.
	 */
	protected void synchronizeAllGroupsAndUsers(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex externalCredentialsIndex,
			UserGroupIndex groupIndex, UserIndex userIndex) throws AuthenticationToolServiceException,
			ServiceException, StorageException {
		GroupSynchronizeStrategyBase<?> strategy = getToolProvider()
				.createGroupSynchronizeStrategy(optionIndex, externalCredentialsIndex, getServerName(), getLogger());
		// Groups are synchronized first, so the remote-group filter that follows sees the updated
		// group memberships.
		strategy.synchronizeAllGroups(optionIndex, groupIndex, userIndex, messageBroker);
		synchronizeUsersWithoutRemoteGroup(optionIndex, groupIndex, userIndex);
	}

	/** Synchronizes all users that do not have a remote group. */
	private void synchronizeUsersWithoutRemoteGroup(ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
			UserIndex userIndex) throws AuthenticationToolServiceException, ServiceException, StorageException {
		UserSynchronizeStrategyBase<?> strategy = getToolProvider()
				.createUserSynchronizeStrategy(optionIndex, getServerName(), getLogger());
		// Users in any group that has a remote group were already handled by the group
		// synchronization, so only the remaining users of this server are synchronized
		// individually.
		List<User> users = getUsersWithoutGroup(groupIndex, strategy.getUsersForServer(userIndex));
		strategy.synchronizeUsers(optionIndex, userIndex, users, messageBroker);
	}

	/**
	 * Filters the given users and returns all those that do not have a group with a remote group.
	 */
	private static List<User> getUsersWithoutGroup(UserGroupIndex groupIndex, List<User> users) throws StorageException {
		List<User> filteredUsers = new ArrayList<>();
		// An empty input list gives an empty result.
		for (User user : users) {
			if (!hasRemoteGroup(groupIndex, user)) {
				filteredUsers.add(user);
			}
		}
		return filteredUsers;
	}

	/** Returns whether the given user is assigned to a group with a remote group. */
	private static boolean hasRemoteGroup(UserGroupIndex groupIndex, User user) throws StorageException {
		// A user whose groups all lack a remote group counts as having none.
		return groupIndex.getGroupsForUser(user).stream().anyMatch(group -> group.getRemoteGroup() != null);
	}
}
