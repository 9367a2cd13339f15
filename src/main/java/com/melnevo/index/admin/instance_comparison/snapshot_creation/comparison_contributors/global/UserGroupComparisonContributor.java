/*
 * Collects an instance's user and group names into a UserGroupComparisonContribution labelled
 * Users/Groups. The storage path reads the keys of the global user and group indexes. The legacy
 * path queries a server's users/ and user-groups/ global services. Both paths yield the same
 * contribution type and label, so a storage-built snapshot can be compared with a legacy one.
 */
package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.global;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link GlobalComparisonContributorBase} implementation that compares user
 * lists and groups.
 */
public class UserGroupComparisonContributor extends GlobalComparisonContributorBase {

	/** Constructor. */
	public UserGroupComparisonContributor(IStorageSystemProvider rootStorageSystemProvider, long endTimestamp) {
		super(rootStorageSystemProvider, endTimestamp);
	}

	@Override
	public UserGroupComparisonContribution createComparisonInput() throws StorageException {
		// Only the index keys are used. On the other path, the usernames play the same role.
		UserIndex userIndex = getGlobalStorageSystem().openGlobalIndex(UserIndex.class, null);
		UserGroupIndex userGroupIndex = getGlobalStorageSystem().openGlobalIndex(UserGroupIndex.class, null);
		return new UserGroupComparisonContribution("Users/Groups", userIndex.getAllKeys(),
				userGroupIndex.getAllKeys());
	}

	@Override
	public UserGroupComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		// The response is read as a raw List and used as a list of User objects, of which only
		// each username is kept.
		List<User> users = ServiceClientUtils.executeGetCallOnGlobalService(List.class, serverDetails, "users/");
		// Group names arrive as a plain string array, which is wrapped as a list for the
		// contribution.
		String[] groups = ServiceClientUtils.executeGetCallOnGlobalService(String[].class, serverDetails , "user-groups/");
		return new UserGroupComparisonContribution("Users/Groups", CollectionUtils.map(users, User::getUsername),
				Arrays.asList(groups));
	}
}
