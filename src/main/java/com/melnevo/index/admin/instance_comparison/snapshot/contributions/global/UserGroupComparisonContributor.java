/*
 * Opens the user and group indexes from the global storage system and wraps all of their names in
 * one contribution named "Users/Groups".
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.IComparisonContributorContext;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Compares all user and group names contained in a Melnevo instance.
 */
public class UserGroupComparisonContributor extends GlobalComparisonContributorBase {

	public UserGroupComparisonContributor(IComparisonContributorContext.GlobalContext context) {
		super(context);
	}

	@Override
	public UserGroupComparisonContribution createComparisonInput() throws StorageException {
		UserIndex userIndex = getGlobalStorageSystem().openGlobalIndex(UserIndex.class);
		// Each call to getGlobalStorageSystem opens the global storage system again through the
		// context's index layer, so this method opens it twice.
		UserGroupIndex userGroupIndex = getGlobalStorageSystem().openGlobalIndex(UserGroupIndex.class);
		return new UserGroupComparisonContribution("Users/Groups", userIndex.getAllUserNames(),
				userGroupIndex.getAllGroupNames());
	}

}
