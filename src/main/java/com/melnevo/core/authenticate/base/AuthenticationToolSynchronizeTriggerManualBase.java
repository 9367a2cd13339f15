/*
 * Runs the group synchronization that a user requested. It reads the server and group from the job
 * parameter instead of an option selector. The parameter is split once in postInitHook into two
 * fields, and getServerName and synchronize then use those fields. If the group is the marker
 * "#ALL_GROUPS#", it does the full sync from the base class. Otherwise it syncs only the named
 * local group with its remote counterpart.
 */
package com.melnevo.core.authenticate.base;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * See {@link AuthenticationToolSynchronizeTriggerAutoBase}. This class additionally allows to synchronize a single
 * group.
 */
public abstract class AuthenticationToolSynchronizeTriggerManualBase
		extends AuthenticationToolSynchronizeTriggerAutoBase {

	/** The name of the server to be synchronized. */
	private String serverName;
	/** The name of the group to be synchronized. */
	private String groupName;

	@Override
	protected void postInitHook() {
		// The parameter has the form built by the asynchronous strategy, server + ":" + group. For
		// example, "corp:devs" gives server "corp" and group "devs".
		String[] serverAndGroupName = jobDescriptor.getParameter().split(":");
		// A name containing a colon, such as "a:b:c", gives three parts and fails here. "corp:"
		// gives one part, because split drops trailing empty strings.
		CCSMAssert.isTrue(serverAndGroupName.length == 2,
				"Expected exactly server name and group name separated by ':', but was " + jobDescriptor.getParameter());
		serverName = serverAndGroupName[0];
		groupName = serverAndGroupName[1];
	}

	/**
	 * Returns the field parsed in postInitHook instead of reading an option selector, so
	 * postInitHook must run before this is called.
	 */
	@Override
	protected String getServerName() {
		return serverName;
	}

	@Override
	protected void synchronize(ServerOptionIndex optionIndex, ExternalCredentialsIndex externalCredentialsIndex,
			UserGroupIndex groupIndex, UserIndex userIndex)
			throws AuthenticationToolServiceException, StorageException, ServiceException {
		// This marker is the default the asynchronous strategy substitutes when the request has no
		// group parameter.
		if (groupName.equals("#ALL_GROUPS#")) {
			synchronizeAllGroupsAndUsers(optionIndex, externalCredentialsIndex, groupIndex, userIndex);
		} else {
			// This path does not resync users who lack a remote group. Only the full sync does
			// that.
			synchronizeSingleGroup(optionIndex, externalCredentialsIndex, groupIndex, userIndex);
		}
	}

	/**
	 * Synchronizes just a single group and the users with this trigger's server.
	 */
	private void synchronizeSingleGroup(ServerOptionIndex optionIndex, ExternalCredentialsIndex externalCredentialsIndex,
			UserGroupIndex groupIndex, UserIndex userIndex)
			throws AuthenticationToolServiceException, StorageException, ServiceException {
		// The strategy is created before the group lookup, so a missing server or a failing
		// strategy is reported before an unknown group name is.
		GroupSynchronizeStrategyBase<?> strategy = getToolProvider()
				.createGroupSynchronizeStrategy(optionIndex, externalCredentialsIndex, getServerName(), getLogger());
		// The group is looked up by name in the local group index, so it must already exist
		// locally to be synchronized.
		UserGroup group = groupIndex.getValue(groupName);
		if (group == null) {
			throw new BadRequestException("Group " + groupName + " not found!");
		}
		strategy.synchronizeGroup(optionIndex, groupIndex, userIndex, group, messageBroker);
	}
}
