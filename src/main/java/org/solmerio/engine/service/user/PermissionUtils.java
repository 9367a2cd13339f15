package org.solmerio.engine.service.user;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EPermission;
import org.solmerio.engine.service.shared.data.ERole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Utility methods related to permissions.
 */
public class PermissionUtils {

	/**
	 * Creates the full list of permissions for the given user and his group
	 * memberships. If the global admin is a member, all permissions are
	 * returned.
	 */
	public static Set<PermissionListEntry> createPermissionList(User user,
			UserGroupIndex groupIndex, List<String> projects)
			throws StorageException {

		Set<PermissionListEntry> entries = new HashSet<PermissionListEntry>();

		List<UserGroup> groups = groupIndex.getGroupsForUser(user);
		if (containsGroupWithRole(groups, ERole.ADMIN)) {
			addAllPermissions(entries, projects);
			return entries;
		}

		if (containsGroupWithRole(groups, ERole.PROJECT_ADMIN)) {
			addAllProjectPermissions(entries, projects);
		}

		for (UserGroup group : groups) {
			for (EPermission permission : group.getPermissions()) {
				addEntries(entries, group.getProjects(), permission);
			}
		}

		return entries;
	}

	/** Adds all permissions to the given entries. */
	private static void addAllPermissions(Set<PermissionListEntry> entries,
			List<String> projects) {
		for (EPermission permission : EPermission.values()) {
			addEntries(entries, projects, permission);
		}
	}

	/** Adds all project specific permissions to the given entries. */
	private static void addAllProjectPermissions(
			Set<PermissionListEntry> entries, List<String> projects) {
		for (EPermission permission : EPermission.values()) {
			if (permission.isProjectSpecific()) {
				addEntries(entries, projects, permission);
			}
		}
	}

	/**
	 * Adds the given permission to the given collection. If the permission is
	 * project specific, one entry for each project is generated.
	 */
	private static void addEntries(Set<PermissionListEntry> entries,
			Collection<String> projects, EPermission permission) {
		if (permission.isProjectSpecific()) {
			for (String project : projects) {
				entries.add(PermissionListEntry.newProjectPermission(project,
						permission));
			}
		} else {
			entries.add(PermissionListEntry.newGlobalPermission(permission));
		}
	}

	/** Returns true iff the given list contains a group with given role. */
	private static boolean containsGroupWithRole(List<UserGroup> groups,
			ERole role) {
		for (UserGroup group : groups) {
			if (group.getRole() == role) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines if the given user has the given global permission. Must not be
	 * called with a project specific permission.
	 */
	public static boolean userHasGlobalPermission(User user,
			UserGroupIndex groupIndex, EPermission permission)
			throws StorageException {
		CCSMAssert.isFalse(permission.isProjectSpecific(),
				"This may not be called for project specific permissions.");

		List<UserGroup> groups = groupIndex.getGroupsForUser(user);
		for (UserGroup group : groups) {
			for (EPermission groupPermission : group.getRole()
					.getPermissions()) {
				if (permission == groupPermission) {
					return true;
				}
			}
		}

		return false;
	}

}
