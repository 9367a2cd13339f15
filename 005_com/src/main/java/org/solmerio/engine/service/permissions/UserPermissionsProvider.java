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

/** Class responsible for providing UserPermissions from given role assignments */
class UserPermissionsProvider {

	/** User group index */
	private final UserGroupIndex groupIndex;

	/** Permission index */
	private final PermissionIndex permissionIndex;

	/** Constructor */
	UserPermissionsProvider(UserGroupIndex groupIndex, PermissionIndex permissionIndex) {
		this.groupIndex = groupIndex;
		this.permissionIndex = permissionIndex;
	}

	/** Add permissions from SubjectRoleAssignments to UserPermissions */
	private static void addPermissionsFromRoleAssignments(UserPermissions userPermissions,
			SubjectRoleAssignments subjectRoleAssignments, RoleSchema roleSchema) {
		ProjectPermissions projectPermissions = userPermissions.getProjectPermissons();
		// we add global permission
		subjectRoleAssignments.getGlobalRoleNames()
				.forEach(r -> userPermissions.addGlobalPermissions(roleSchema.getGlobalRole(r)));

		// we add permissions for all projects with any permission
		subjectRoleAssignments.getGlobalProjectRoles()
				.forEach(r -> projectPermissions.addGlobalProjectPermissions(roleSchema.getProjectRole(r)));

		// we construct project permissions from role assignments
		subjectRoleAssignments.getProjectRoles().forEach((p, rs) -> rs.forEach(r -> projectPermissions
				.addProjectPermission(p, roleSchema.getProjectRole(r))));

		// we add basic permissions (both the global as well as instance specific
		// ones)
		BasicPermissions basicPermissions = userPermissions.getBasicPermissons();
		// Every scope is visited, so a role assigned in any scope ends up in the matching basic
		// permission lookup.
		for (EBasicPermissionScope scope : EBasicPermissionScope.values()) {
			// adding global permission
			subjectRoleAssignments.getGlobalBasicRoles(scope)
					.forEach(r -> basicPermissions.addGlobalBasicPermission(scope, roleSchema.getBasicRole(r)));
			// adding instance specific
			subjectRoleAssignments.getBasicRoles(scope).forEach((i, rs) -> rs.forEach(
					r -> basicPermissions.addBasicPermission(scope, i, roleSchema.getBasicRole(r))));
		}
	}

	/** Return {@link UserPermissions} for given user from cache or create new one instance */
	/* package */ UserPermissions getOrCreateCachedUserPermissions(User user)
			throws StorageException {

		// A missing user gets an empty permission set that is never cached, so anonymous calls
		// grant nothing and leave the cache untouched.
		if (user == null) {
			return new UserPermissions();
		}
		// The cache is shared by all users, so the lookup, computation and store happen under one
		// lock; two threads asking for the same user therefore build the permissions only once.
		PermissionCache permissionCache = PermissionIndex.getPermissionCache();
		synchronized (permissionCache) {
			UserPermissions cachedUserPermissons = permissionCache.getUserPermissions(user);
			if (cachedUserPermissons != null) {
				return cachedUserPermissons;
			}
			// compute all role assignments for concerned user
			List<UserGroup> groups = groupIndex.getGroupsForUser(user);
			// Capacity is the group count plus one because the user itself is added after its
			// groups; assignments on the user and on every group it belongs to all contribute.
			List<ISubject> subjects = new ArrayList<>(groups.size() + 1);
			subjects.addAll(groups);
			subjects.add(user);
			UserPermissions userPermissions = new UserPermissions(user);

			RoleSchema roleSchema = permissionIndex.getRoleSchema();
			List<SubjectRoleAssignments> roleAssignments = permissionIndex.getSubjectRoleAssignments(subjects);
			// Permissions from all subjects are merged additively, so a role on any group is
			// enough and no assignment can take a permission away.
			roleAssignments.forEach(r -> addPermissionsFromRoleAssignments(userPermissions, r, roleSchema));

			// Must run after the role assignments are merged, since each feature is derived from
			// the global, project and basic permissions gathered so far.
			addConfigurationFeatures(userPermissions);
			// Runs before the group-to-user step so that the view rights on groups added here are
			// already present when that step reads them.
			addAccessToOwnUserAndGroups(user, groups, userPermissions);
			addPermissionsForUsersViaGroup(userPermissions);
			// Only the fully assembled object is stored; a StorageException thrown earlier leaves
			// nothing cached for this user.
			permissionCache.setUserPermissions(user, userPermissions);
			return userPermissions;
		}
	}

	/** Grants the permissions held on groups also on the users of these groups */
	private void addPermissionsForUsersViaGroup(UserPermissions userPermissions) throws StorageException {
		BasicPermissions basicPermissions = userPermissions.getBasicPermissons();

		// Global rights on groups also become global rights on users, so whoever may act on every
		// group may act on every user too.
		Set<EBasicPermission> globalGroupPermissions = basicPermissions
				.getGlobalBasicPermissions(EBasicPermissionScope.GROUPS);
		basicPermissions.addGlobalBasicPermissions(EBasicPermissionScope.USERS, globalGroupPermissions);

		Map<String, Set<EBasicPermission>> map = basicPermissions.getBasicPermissionLookup(EBasicPermissionScope.GROUPS)
				.getInstanceSpecificPermissions();
		// Groups are looked up by the names held in the instance-specific group permissions; a
		// name with no stored group yields a null entry, which the loop skips.
		List<UserGroup> groups = groupIndex.getValues(new ArrayList<String>(map.keySet()));
		for (UserGroup group : groups) {
			if (group == null) {
				continue;
			}
			// The key is present because the group was looked up by this very name, so the set
			// taken from the map is never null.
			Set<EBasicPermission> permissions = map.get(group.getName());
			for (String userName : group.getUserNames()) {
				for (EBasicPermission basicPermission : permissions) {
					basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, userName, basicPermission);
				}
			}
		}
	}

	/**
	 * Given {@link UserPermissions} adds to them {@link EConfigurationFeature} those user can access
	 */
	private static void addConfigurationFeatures(UserPermissions userPermissions) {
		ProjectPermissions projectPermissions = userPermissions.getProjectPermissons();
		BasicPermissions basicPermissions = userPermissions.getBasicPermissons();

		//we add CONFIGURE_PROJECTS if user can create projects or has any access to project
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
				|| projectPermissions.hasAnyProjectPermission(EProjectPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_PROJECTS);
		}
		//we add CONFIGURE_ANALYSIS_PROFILES if user can create profiles or has access to any profile
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
				|| basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES,
						EBasicPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_ANALYSIS_PROFILES);
		}
		//we add CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS if user can create configurations or has access to any
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS)
				|| basicPermissions.hasAnyBasicPermission(
						EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, EBasicPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS);
		}
		//we add CONFIGURE_GROUPS if user can create groups or has any editing rights on groups
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_GROUPS)
				|| basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.GROUPS, EBasicPermission.EDIT)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_GROUPS);
		}
		//we add CONFIGURE_USERS if user can create users or edit any user other than himself
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_USERS)
				|| basicPermissions.currentUserCanEditUsersOtherThanHimself()) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_USERS);
		}
		//we add CONFIGURE_EXTERNAL_CREDENTIALS if user can create external tool accounts or has access to any
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS)
				|| basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
						EBasicPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_EXTERNAL_CREDENTIALS);
		}
	}

	/**
	 * Enables every user to see his own account, the names of the groups he belongs to and the users of these
	 * groups
	 */
	private static void addAccessToOwnUserAndGroups(User user,
			List<UserGroup> groups, UserPermissions userPermissions) {
		BasicPermissions basicPermissions = userPermissions.getBasicPermissons();
		//we add access to own user
		basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, user.getUsername(),
				EBasicPermission.VIEW);
		for (UserGroup group : groups) {
			//we add access to groups we belong to
			basicPermissions.addBasicPermission(EBasicPermissionScope.GROUPS, group.getName(),
					EBasicPermission.VIEW);
			// Every member of each of the user's groups becomes visible, so users sharing a group
			// can see each other.
			for (String userName : group.getUserNames()) {
				//we view same users as groups we belong
				basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, userName,
						EBasicPermission.VIEW);
			}
		}
	}

}
