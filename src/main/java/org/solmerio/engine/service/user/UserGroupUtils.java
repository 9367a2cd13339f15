/*
 * Keeps both sides of the user and group relation in step: groups hold user names and users hold
 * group ids. Each method edits the objects on one or both sides, writes them back in one batch
 * through the matching index, then invalidates the permission cache. Entries missing from an index
 * are logged and skipped instead of failing the call. updateGroupMembership hands newly added
 * members to addToGroup, so that step is written and invalidated on its own, before the rest.
 */
package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utils for managing tasks with {@link UserGroup}s.
 */
public class UserGroupUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private static void logErrorMessage(String message) {
		// Every inconsistency message gets the same suffix naming the debug-user-group-mapping
		// service, so all such log lines point to one repair path.
		LOGGER.error(message + ". Consider using the service " + "debug-user-group-mapping"
				+ " to fix the inconsistencies.");
	}

	/**
	 * Removes the user from all groups.
	 */
	public static void removeFromAllGroups(User user, UserGroupIndex groupIndex) throws StorageException {
		// Copied to a list so that position i here matches position i of the looked-up groups,
		// which the error message below relies on to name a missing group.
		List<String> groupIds = new ArrayList<>(user.getGroupIds());
		List<UserGroup> groups = groupIndex.getValues(groupIds);
		PairList<String, UserGroup> groupsToPersist = new PairList<>();

		for (int i = 0; i < groups.size(); i++) {
			UserGroup group = groups.get(i);

			if (group != null) {
				group.removeUser(user);
				groupsToPersist.add(group.getName(), group);
			} else {
				logErrorMessage("Group " + groupIds.get(i) + " not found in group index when removing user " + user
						+ " from all groups");
			}
		}

		groupIndex.setValues(groupsToPersist);
		// Cleared after the groups are written; the user object itself is not stored to any index
		// here, so callers such as deleteUser deal with the user record.
		user.setGroupIds(new HashSet<>());
		PermissionIndex.invalidatePermissionCache("Removing user + " + user.getUsername() + " from all groups.");
	}

	/**
	 * Replaces all members of an existing group with the members of an updated
	 * one.
	 * <p>
	 * This method replaces the group {@link User}s as users can be part of
	 * multiple groups.
	 */
	public static void updateGroupMembership(UserGroup existingGroup, UserGroup newGroup, UserIndex userIndex,
			IMessageBroker messageBroker) throws StorageException {
		Set<String> oldUserNames = existingGroup.getUserNames();
		Set<String> newUserNames = newGroup.getUserNames();
		List<User> usersToPersist = new ArrayList<>();

		// remove users that were in the old group, but are no longer in the new
		// one
		List<String> removedUserNames = new ArrayList<>(CollectionUtils.subtract(oldUserNames, newUserNames));
		// Names in the old set but not the new, e.g. old {a,b,c} and new {b,c,d} give removed [a];
		// looked up by position so a null result can be reported by name.
		List<User> removedUsers = userIndex.getValues(removedUserNames);

		for (int i = 0; i < removedUsers.size(); i++) {
			User user = removedUsers.get(i);

			if (user != null) {
				user.removeGroup(existingGroup);
				usersToPersist.add(user);
			} else {
				logErrorMessage("User " + removedUserNames.get(i) + " not found when renaming "
						+ existingGroup.getName() + " to group " + newGroup.getName()
						+ " and updating group memberships");
			}
		}

		// add new users to the group
		Set<String> addedUsers = CollectionUtils.subtract(newUserNames, oldUserNames);
		// Added users, d in the example, are fetched, given newGroup and written inside
		// addToGroup, before the removals collected above are written.
		addToGroup(newGroup, addedUsers, userIndex, messageBroker);

		// Kept users, b and c in the example, are only touched on a rename; with an unchanged name
		// they are left as they are.
		if (!existingGroup.getName().equals(newGroup.getName())) {
			// if the group was renamed, update the group name for kept users
			List<String> keptUserNames = new ArrayList<>(
					CollectionUtils.intersectionSet(newUserNames, oldUserNames));
			List<User> keptUsers = userIndex.getValues(keptUserNames);

			for (int i = 0; i < keptUsers.size(); i++) {
				User user = keptUsers.get(i);

				if (user != null) {
					user.removeGroup(existingGroup);
					user.addGroup(newGroup);
					usersToPersist.add(user);
				} else {
					logErrorMessage("User " + keptUserNames.get(i)
							+ " not found when updating users for existing group " + existingGroup.getName()
							+ " and new group " + newGroup.getName());
				}
			}
		}

		// Removed and renamed users go out in one write; if it throws, the additions made by
		// addToGroup above are already stored.
		userIndex.setUsers(usersToPersist, messageBroker);

		PermissionIndex.invalidatePermissionCache("Group rename from " + existingGroup.getName() + " to "
				+ newGroup.getName() + " with group memebership update.");
	}

	/**
	 * Removes all users from a group (but does not delete the group).
	 */
	public static void removeAllUsersFromGroup(UserGroup group, UserIndex userIndex,
			IMessageBroker messageBroker) throws StorageException {
		List<String> userNames = new ArrayList<>(group.getUserNames());
		List<User> users = userIndex.getValues(userNames);
		List<User> usersToPersist = new ArrayList<>();

		for (int i = 0; i < users.size(); i++) {
			User user = users.get(i);

			if (user != null) {
				user.removeGroup(group);
				usersToPersist.add(user);
			} else {
				logErrorMessage("User " + userNames.get(i) + " not found when removing all users from group " + group.getName());
			}
		}

		// Clears the group's in-memory name set only; the group is not written to its index in
		// this method.
		group.setUserNames(new HashSet<>());

		userIndex.setUsers(usersToPersist, messageBroker);

		PermissionIndex.invalidatePermissionCache("Removing all users from group + " + group.getName());
	}

	/**
	 * Adds users to the group.
	 */
	public static void addToGroup(UserGroup group, Set<String> userNames, UserIndex userIndex,
			IMessageBroker messageBroker) throws StorageException {
		List<String> namesToAdd = new ArrayList<>(userNames);
		List<User> users = userIndex.getValues(namesToAdd);
		List<User> usersToPersist = new ArrayList<>();

		for (int i = 0; i < users.size(); i++) {
			User user = users.get(i);

			if (user != null) {
				// Only the user side gets the group; the group's own name set is not changed by
				// this method.
				user.addGroup(group);
				usersToPersist.add(user);
			} else {
				logErrorMessage("User " + namesToAdd.get(i) + " not found when adding user to group " + group.getName());
			}
		}
		
		userIndex.setUsers(usersToPersist, messageBroker);

		// Runs even when every name was missing and nothing was written.
		PermissionIndex.invalidatePermissionCache("Adding users " + userNames + " to group " + group.getName());
	}
}
