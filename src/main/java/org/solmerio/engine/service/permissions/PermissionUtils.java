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

/**
 * Utility methods for the permission system.
 * 
 */
public class PermissionUtils {

	public static final String SCOPE_PARAMETER_NAME = "permissionScope";
	public static final String SCOPE_PARAMETER_DESCRIPTION = "Determines the basic permission scope for the instances. "
			+ "Represented by the enum values of EBasicPermissionScope.";

	/**
	 * Assigns the given subject instance admin permissions, global project admin permissions and owner permissions for
	 * each basic scope.
	 */
	public static void assignAdminPermissions(ISubject subject, PermissionIndex permissionIndex)
			throws StorageException {
		// assign instance admin rights
		permissionIndex.makeInstanceAdmin(subject);

		// assign global project admin rights
		permissionIndex.assignGlobalProjectRole(subject, DefaultProjectRoles.PROJECT_ADMIN.getReadableName());

		// assign owner rights to all basic scopes
		for(EBasicPermissionScope permissionScope : EBasicPermissionScope.values()) {
			// Runs for every scope constant, so a newly added scope is covered without changing
			// this loop.
			permissionIndex.assignGlobalBasicRole(subject, EBasicRole.OWNER.getReadableName(), permissionScope);
		}
	}

	/** Creates all default roles of the system */
	public static void createDefaultRoles(PermissionIndex permissionIndex) throws StorageException {
		// Global roles are stored before project roles; each setGlobalRole/setProjectRole call
		// overwrites a role with the same name.
		for (GlobalRole role : DefaultGlobalRoles.CHANGEABLE_GLOBAL_ROLES) {
			permissionIndex.setGlobalRole(role);
		}

		for (ProjectRole role : DefaultProjectRoles.CHANGEABLE_PROJECT_ROLES) {
			permissionIndex.setProjectRole(role);
		}
	}

	/**
	 * Utility method to validate the subject type and subject id. Will validate the user/group depending on the given
	 * subject type by using the given factory methods.
	 */
	public static void validateSubjectTypeAndId(ESubjectType subjectType, String subjectId,
			CollectionUtils.SupplierWithException<UserIndex, StorageException> userIndexFactory,
			CollectionUtils.SupplierWithException<UserGroupIndex, StorageException> groupIndexFactory)
			throws BadRequestException, StorageException {
		// Each factory is only invoked for its own subject type, so the other index is never
		// built.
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
			// An unhandled subject type is a programming error, not a bad request.
			CCSMAssert.fail("Unknown subject type " + subjectType);
			break;
		}
	}

	/**
	 * Returns the {@link EBasicPermissionScope} corresponding to the given {@link ESubjectType}.
	 */
	public static EBasicPermissionScope getBasicPermissionScopeForSubjectType(ESubjectType subjectType) {
		switch (subjectType) {
		case USER:
			return EBasicPermissionScope.USERS;
		case GROUP:
			return EBasicPermissionScope.GROUPS;
		default:
			CCSMAssert.fail("Unknown subject type " + subjectType);
			// Reached only if the assertion does not throw; callers would then get null.
			return null;
		}
	}

	/** Returns the permission scope parameter for the given query */
	public static EBasicPermissionScope getPermissionScope(HttpQuery query) throws BadRequestException {
		query.requireParameter(SCOPE_PARAMETER_NAME);
		String scopeName = query.getStringParameter(SCOPE_PARAMETER_NAME);
		// Matching ignores case, so "users" and "USERS" both resolve; anything else gives a
		// BadRequestException listing the valid values.
		EBasicPermissionScope permissionScope = EnumUtils.valueOfIgnoreCase(EBasicPermissionScope.class, scopeName);
		if (permissionScope == null) {
			throw new BadRequestException("Unknown permission scope " + scopeName + ". Must be one of "
					+ Arrays.toString(EBasicPermissionScope.values()));
		}
		return permissionScope;
	}

	/**
	 * Returns the {@link Set} nested in the given {@link Map} hierarchy or creates the required entries before
	 * returning the new {@link Set}. If a {@link Map} or {@link Set} in the provided nested structure is missing, a new
	 * {@link Map} or {@link Set} will be created respectively.
	 * 
	 * @param nestedSetMap
	 *            The nested {@link Map} to operate on.
	 * @param permissionScope
	 *            The first key for the nested {@link Map}.
	 * @param instanceId
	 *            The second key for the nested {@link Map}.
	 * @return The nested {@link Set} or a newly created {@link Set} if the nested {@link Set} was not yet contained in
	 *         the provided nested {@link Map}.
	 */
	public static <T> Set<T> getNestedSetSafe(Map<EBasicPermissionScope, Map<String, Set<T>>> nestedSetMap,
			EBasicPermissionScope permissionScope, String instanceId) {
		// Creates missing levels in place, so the caller's map is modified and the returned set is
		// live; adding to it updates the map.
		Map<String, Set<T>> setMap = nestedSetMap.get(permissionScope);
		if (setMap == null) {
			setMap = new HashMap<>();
			nestedSetMap.put(permissionScope, setMap);
		}
		Set<T> set = setMap.get(instanceId);
		if (set == null) {
			set = new HashSet<>();
			setMap.put(instanceId, set);
		}
		return set;
	}

	/** Returns true if the provided role assignment is invalid */
	private static boolean isInvalidRoleAssignment(RoleAssignment roleAssignment) {
		// Matches the group id exactly and case-sensitively; a user with the same id is not
		// affected.
		return roleAssignment.subjectType == ESubjectType.GROUP && roleAssignment.subjectId.equals("Administrators");
	}

	/**
	 * Role changes that affect the group Administrators are not allowed. If the role change is not allowed, an
	 * exception is thrown.
	 */
	public static void checkRoleChange(RoleChange roleChange) throws BadRequestException {
		// A single Administrators entry, whether added or removed, rejects the whole change.
		if (roleChange.addedRoles.stream().anyMatch(PermissionUtils::isInvalidRoleAssignment)
				|| roleChange.removedRoles.stream().anyMatch(PermissionUtils::isInvalidRoleAssignment)) {
			throw new BadRequestException("Can't change role assignments of the group Administrators.");
		}
	}
}
