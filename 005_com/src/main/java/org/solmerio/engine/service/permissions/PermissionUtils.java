package org.solmerio.engine.service.permissions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Static utility methods. */
public class PermissionUtils {
	/** Name of the permission scope parameter */
	public static final String SCOPE_PARAMETER_NAME = "permissionScope";

	/** Description for the permission scope parameter */
	public static final String SCOPE_PARAMETER_DESCRIPTION = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.";

	/** Assigns admin permissions. */
	public static void assignAdminPermissions(ISubject subject, PermissionIndex permissionIndex)
			throws StorageException {
		// Grants instance admin, the project admin role on all projects, and the owner role in
		// every basic permission scope, so the subject ends up with full rights everywhere.
		permissionIndex.makeInstanceAdmin(subject);
		permissionIndex.assignGlobalProjectRole(subject, DefaultProjectRoles.PROJECT_ADMIN.getReadableName());
		// Iterating over all enum values means a newly added scope automatically receives an owner
		// assignment for admins.
		for (EBasicPermissionScope permissionScope : EBasicPermissionScope.values()) {
			permissionIndex.assignGlobalBasicRole(subject, EBasicRole.OWNER.getReadableName(), permissionScope);
		}
	}

	/** Creates the default roles in a {@link PermissionIndex}. */
	public static void createDefaultRoles(PermissionIndex permissionIndex) throws StorageException {
		// Only the changeable default roles are written; calling this again overwrites those roles
		// with their default definitions.
		for (GlobalRole role : DefaultGlobalRoles.CHANGEABLE_GLOBAL_ROLES) {
			permissionIndex.setGlobalRole(role);
		}
		for (ProjectRole role : DefaultProjectRoles.CHANGEABLE_PROJECT_ROLES) {
			permissionIndex.setProjectRole(role);
		}
	}

	/**
	 * Validates that a user or group exists and throws a {@link BadRequestException} if not.
	 * 
	 * @param subjectId ISubject id which is looked up in the index of the subject type.
	 */
	public static void validateSubjectTypeAndId(ESubjectType subjectType, String subjectId,
			CollectionUtils.SupplierWithException<UserIndex, StorageException> userIndexFactory,
			CollectionUtils.SupplierWithException<UserGroupIndex, StorageException> groupIndexFactory)
			throws BadRequestException, StorageException {
		// The subject type selects which index is consulted; an index is only obtained from its
		// factory when that type is actually checked.
		switch (subjectType) {
		case USER:
			if (userIndexFactory.get().getValue(subjectId) == null) {
				throw new BadRequestException("User " + subjectId + " doesn't exist.");
			}
			break;
		case GROUP:
			if (groupIndexFactory.get().getValue(subjectId) == null) {
				throw new BadRequestException("Group " + subjectId + " doesn't exist.");
			}
			break;
		default:
			// Reaching this branch means a subject type without a matching case; it signals a
			// programming error rather than a bad request.
			CCSMAssert.fail("Unknown subject type " + subjectType);
		}
	}

	/**
	 * Returns the {@link EBasicPermissionScope} for the givent subject type.
	 */
	public static EBasicPermissionScope getBasicPermissionScopeForSubjectType(ESubjectType subjectType) {
		switch (subjectType) {
		case USER:
			return EBasicPermissionScope.USERS;
		case GROUP:
			return EBasicPermissionScope.GROUPS;
		default:
			// The null return only satisfies the compiler after the failed assertion.
			CCSMAssert.fail("Unknown subject type " + subjectType);
			return null;
		}
	}

	/**
	 * Extracts the permission scope from the query.
	 * 
	 * @throws BadRequestException If the permission scope is not part of the query or the wrong enum type.
	 */
	public static EBasicPermissionScope getPermissionScope(HttpQuery query) throws BadRequestException {
		// Fails with a bad request when the parameter is absent, so the lookup below always has a
		// name to work with.
		query.requireParameter(SCOPE_PARAMETER_NAME);
		String scopeName = query.getStringParameter(SCOPE_PARAMETER_NAME);
		// Matching ignores case, so "users" and "USERS" select the same scope; an unmatched name
		// yields null, handled below.
		EBasicPermissionScope permissionScope = EnumUtils.valueOfIgnoreCase(EBasicPermissionScope.class, scopeName);

		if (permissionScope == null) {
			throw new BadRequestException("Unknown permission scope " + scopeName + ". Muste be one of "
					+ Arrays.toString(EBasicPermissionScope.values()));
		}
		return permissionScope;
	}

	/**
	 * Returns the instance entry set for the given instanceId in the EBasicPermissionScope or an empty set if not
	 * present and set it for later calls.
	 */
	public static <T> Set<T> getNestedSetSafe(Map<EBasicPermissionScope, Map<String, Set<T>>> nestedSetMap,
			EBasicPermissionScope permissionScope, String instanceId) {
		// Creates the inner map and the set on first access and stores them, so the returned set
		// is live: adding to it changes nestedSetMap.
		Map<String, Set<T>> setMap;
		setMap = nestedSetMap.get(permissionScope);
		if (setMap == null) {
			setMap = new HashMap<>();
			nestedSetMap.put(permissionScope, setMap);
		}

		// A null instanceId is used as an ordinary key if the inner map is a HashMap, which
		// permits null keys.
		Set<T> set = setMap.get(instanceId);
		if (set == null) {
			set = new HashSet<>();
			setMap.put(instanceId, set);
		}
		return set;
	}

	/**
	 * Returns {@code true} if the roleAssignment targets the group "Administrators".
	 */
	private static boolean isInvalidRoleAssignment(RoleAssignment roleAssignment) {
		// Only the group with exactly this name (case-sensitive) is protected; a user named
		// "Administrators" is not affected.
		return roleAssignment.subjectType == ESubjectType.GROUP && roleAssignment.subjectId.equals("Administrators");
	}

	/**
	 * Checks that a given roleChange is a valid change.
	 *
	 * @throws BadRequestException if the target is invalid
	 */
	public static void checkRoleChange(RoleChange roleChange) throws BadRequestException {
		// Rejects the whole change if either the added or the removed assignments touch the
		// protected group, so such changes are never partly applied.
		if (roleChange.addedRoles.stream().anyMatch(PermissionUtils::isInvalidRoleAssignment)
				|| roleChange.removedRoles.stream().anyMatch(PermissionUtils::isInvalidRoleAssignment)) {
			throw new BadRequestException("Can't change role assginments of the group Administrators.");
		}
	}
}
