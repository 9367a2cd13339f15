/*
 * Builds the UserPermissions of a user from stored role assignments and keeps the result in the
 * shared PermissionCache. getOrCreateCachedUserPermissions collects the user and their groups as
 * subjects and loads their role assignments. It resolves each role name through the role schema
 * into global, project and basic permissions. It then derives configuration features, grants
 * viewing of the user's own user, groups and fellow members, and copies group permissions onto
 * member users. Lookup, build and store all run while holding the cache's monitor. A null user
 * yields an empty, uncached UserPermissions whose logged-in-user check throws
 * UnauthorizedException.
 */
package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;

/** Provider of {@link UserPermissions} */
class UserPermissionsProvider {

	/** The user group index */
	private final UserGroupIndex groupIndex;
	/** The permission index. */
	private final PermissionIndex permissionIndex;

	/** Constructor */
	UserPermissionsProvider(UserGroupIndex groupIndex, PermissionIndex permissionIndex) {
		this.groupIndex = groupIndex;
		this.permissionIndex = permissionIndex;
	}

	/** Adds the permissions from the given role assignments to the user permission representation */
	private static void addPermissionsFromRoleAssignments(UserPermissions userPermissions,
			SubjectRoleAssignments roleAssignments, RoleSchema roleSchema) {
		ProjectPermissions projectPermissions = userPermissions.getProjectPermissions();

		// Role names are only names here; roleSchema turns each one into its role object before
		// the permissions are added.
		roleAssignments.getGlobalRoleNames()
				.forEach(roleName -> userPermissions.addGlobalPermissions(roleSchema.getGlobalRole(roleName)));

		roleAssignments.getGlobalProjectRoles()
				.forEach(roleName -> projectPermissions.addGlobalProjectPermissions(roleSchema.getProjectRole(roleName)));

		// Project roles arrive as a map from project id or alias to role names. Each name is
		// resolved and recorded under that same key.
		roleAssignments.getProjectRoles().forEach((projectIdOrAlias, roleNames) -> roleNames.forEach(
				roleName -> projectPermissions.addProjectPermission(projectIdOrAlias, roleSchema.getProjectRole(roleName))));

		BasicPermissions basicPermissions = userPermissions.getBasicPermissions();
		// Every basic permission scope is handled the same way. Global basic roles are added for
		// the whole scope, and per-instance roles are added under their instance id.
		for (EBasicPermissionScope permissionScope : EBasicPermissionScope.values()) {
			roleAssignments.getGlobalBasicRoles(permissionScope).forEach(roleName -> basicPermissions
					.addGlobalBasicPermission(permissionScope, roleSchema.getBasicRole(roleName)));
			roleAssignments.getBasicRoles(permissionScope).forEach((instanceId, roleNames) -> roleNames
					.forEach(roleName -> basicPermissions.addBasicPermission(permissionScope,
							instanceId, roleSchema.getBasicRole(roleName))));
		}
	}

	/** Loads the permissions of a user (if any) */
	UserPermissions getOrCreateCachedUserPermissions(User user) throws StorageException {
		if (user == null) {
			// This object is not cached. Any later call that needs the logged-in user throws
			// UnauthorizedException, since the supplier holds null.
			return new UserPermissions();
		}

		PermissionCache permissionCache = PermissionIndex.getPermissionCache();
		// Holding the cache monitor from lookup to store means concurrent requests for the same
		// user build the permissions only once. It also serializes builds for different users.
		synchronized (permissionCache) {
			UserPermissions userPermissions = permissionCache.getUserPermissions(user);
			if (userPermissions != null) {
				return userPermissions;
			}

			// The groups are loaded once and reused both as subjects and for the own-group VIEW
			// grants below.
			List<UserGroup> groups = groupIndex.getGroupsForUser(user);

			// determine all subjects of the current user
			List<ISubject> subjects = new ArrayList<>(groups.size() + 1);
			// The capacity is the group count plus one for the user, which is appended after the
			// groups.
			subjects.addAll(groups);
			subjects.add(user);

			UserPermissions newUserPermissions = new UserPermissions(user);
			
			RoleSchema roleSchema = permissionIndex.getRoleSchema();
			permissionIndex.getSubjectRoleAssignments(subjects).forEach(
					roleAssignment -> addPermissionsFromRoleAssignments(newUserPermissions, roleAssignment, roleSchema));

			// Must follow the role-assignment step, because it reads the permissions added there.
			// It also runs before the next two calls, so the VIEW grants and group-derived user
			// permissions they add play no part in which features are granted.
			addConfigurationFeatures(newUserPermissions);
			addAccessToOwnUserAndGroups(user, groups, newUserPermissions);
			// Runs after the own-group grants, so the VIEW on the user's own groups added there is
			// also copied to those groups' members.
			addPermissionsForUsersViaGroup(newUserPermissions);
			
			// The entry is stored only once fully built, so a cache hit never returns a partial
			// object.
			permissionCache.setUserPermissions(user, newUserPermissions);

			return newUserPermissions;
		}
	}

	/**
	 * Grants the permissions held on groups also on the users contained in
	 * these groups
	 */
	private void addPermissionsForUsersViaGroup(UserPermissions newUserPermissions) throws StorageException {
		BasicPermissions basicPermissions = newUserPermissions.getBasicPermissions();

		Set<EBasicPermission> globalGroupPermissions = basicPermissions
				.getGlobalBasicPermissions(EBasicPermissionScope.GROUPS);
		// Scope-wide group permissions become scope-wide user permissions. For example, a global
		// EDIT on GROUPS also yields a global EDIT on USERS.
		basicPermissions.addGlobalBasicPermissions(EBasicPermissionScope.USERS, globalGroupPermissions);

		// determine group specific permissions
		Map<String, Set<EBasicPermission>> groupSpecificPermissions = basicPermissions
				.getBasicPermissionLookup(EBasicPermissionScope.GROUPS)
				.getInstanceSpecificPermissions();
		// The map keys are group names. They are resolved in a single batch call to the group
		// index.
		List<UserGroup> groups = groupIndex.getValues(new ArrayList<>(groupSpecificPermissions.keySet()));
		for (UserGroup group : groups) {
			// Entries of the batch result may be null; they are skipped and grant nothing.
			if (group == null) {
				continue;
			}
			// Read back by group name, the same key that was used for the batch lookup.
			Set<EBasicPermission> permissions = groupSpecificPermissions.get(group.getName());
			// for all users in the group
			for (String userName : group.getUserNames()) {
				for (EBasicPermission basicPermission : permissions) {
					// For example, EDIT on group "dev" with members a and b adds EDIT on USERS
					// instances a and b.
					basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, userName, basicPermission);
				}
			}
		}
	}

	/**
	 * Adds all configuration features to which the current user has
	 * permissions.
	 */
	private static void addConfigurationFeatures(UserPermissions userPermissions) {
		ProjectPermissions projectPermissions = userPermissions.getProjectPermissions();
		BasicPermissions basicPermissions = userPermissions.getBasicPermissions();
		// Each feature is granted if the user may create that kind of object globally or holds a
		// qualifying permission on at least one instance. Groups require EDIT and users use their
		// own rule; the other scopes require VIEW.
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_PROJECTS) ||
				projectPermissions.hasAnyProjectPermission(EProjectPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_PROJECTS);
		}
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES) ||
				basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, EBasicPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_ANALYSIS_PROFILES);
		}
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS) ||
				basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
						EBasicPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS);
		}
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_GROUPS) ||
				basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.GROUPS, EBasicPermission.EDIT)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_GROUPS);
		}
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_USERS) ||
				basicPermissions.currentUserCanEditUsersOtherThanHimself()) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_USERS);
		}
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS) ||
				basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
						EBasicPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_EXTERNAL_CREDENTIALS);
		}
	}

	/** Adds the permissions of the user to view his own user and groups */
	private static void addAccessToOwnUserAndGroups(User user, List<UserGroup> groupsForUser,
			UserPermissions userPermissions) {
		BasicPermissions basicPermissions = userPermissions.getBasicPermissions();
		
		// Every user may view their own user, each of their groups, and every member of those
		// groups, whatever roles are assigned.
		basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, user.getUsername(), EBasicPermission.VIEW);
		for (UserGroup group : groupsForUser) {
			basicPermissions.addBasicPermission(EBasicPermissionScope.GROUPS, group.getName(), EBasicPermission.VIEW);
			for (String username : group.getUserNames()) {
				basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, username, EBasicPermission.VIEW);

			}
		}
	}
}
