package org.solmerio.engine.service.permissions;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This is the class through which any modifications to the {@link PermissionIndex} should be done.
 * 
 * Its methods are responsible for checking for permissions of the logged in user and delegate to the permission index.
 * 
 */
public class PermissionModifier {

	/** The index on which modifications should be performed */
	private final PermissionIndex permissionIndex;
	/** The index for projects. Used when changing permissions on a project. */
	private final ProjectIndex projectIndex;
	/** The permissions of the user on which actions should be performed. */
	private final UserPermissions userPermissions;

	public PermissionModifier(ProjectIndex projectIndex, PermissionIndex permissionIndex,
			UserPermissions userPermissions) {
		this.permissionIndex = permissionIndex;
		this.userPermissions = userPermissions;
		this.projectIndex = projectIndex;
	}

	/**
	 * Makes the logged in user owner of the instance with the given ID and scope.
	 * <p>
	 * Requires the global create permission of the given scope.
	 * 
	 * @param permissionScope
	 *            The scope in which the instance with the given ID is scoped.
	 * @param instanceId
	 *            The ID of the instance on which permissions should be assigned.
	 */
	public void makeCurrentUserOwner(EBasicPermissionScope permissionScope, String instanceId)
			throws StorageException, UnauthorizedException {
		// The check happens before the write, so an unauthorized call throws UnauthorizedException
		// and leaves the index unchanged.
		userPermissions.checkGlobalPermission(permissionScope.createPermission);
		permissionIndex.makeOwner(userPermissions.getLoggedInUserChecked(), permissionScope, instanceId);
	}

	/**
	 * Makes the logged in user project admin of the given project. Requires the global permission
	 * {@link EGlobalPermission#CREATE_PROJECTS} and is intended to be used when a new project is created by a user.
	 * 
	 * @param projectInfo
	 *            The project on which permissions should be assigned.
	 */
	public void makeCurrentUserProjectAdmin(ProjectInfo projectInfo) throws StorageException, UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
		permissionIndex.makeProjectAdmin(userPermissions.getLoggedInUserChecked(), projectInfo);
	}

	/** Changes the global role assignments according to the given roleChange. */
	public void changeGlobalRoleAssignments(RoleChange change) throws StorageException, UnauthorizedException {
		// An empty change returns without any permission check or index write.
		if (change.hasChange()) {
			userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
			permissionIndex.changeGlobalRoleAssignments(change);
		}
	}

	/**
	 * Changes the project role assignments according to the {@link GlobalAndInstanceRoleChange}.
	 *
	 *
	 * @param projectIdOrAlias
	 *            The id/alias of the project for which roles should be change. Might be a new project.
	 * @param change
	 *            The global and project-specific role changes.
	 */
	public void changeProjectRoleAssignments(String projectIdOrAlias, GlobalAndInstanceRoleChange change)
			throws StorageException, UnauthorizedException {
		// An existing project needs EDIT_ROLES on it; an unknown id or alias is treated as a
		// project being created and needs CREATE_PROJECTS instead.
		if (change.instanceChange.hasChange()) {
			if (projectIndex.resolveProject(projectIdOrAlias) != null) {
				userPermissions.getProjectPermissions().checkProjectPermission(projectIndex,
						Optional.ofNullable(projectIdOrAlias), EProjectPermission.EDIT_ROLES);
			} else {
				// Role assignments for a project that does not exist yet are part of creating that project
				userPermissions.checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
			}
		}
		// Note that global permissions are not required if only instance-specific role assignments are modified
		if (change.globalChange.hasChange()) {
			userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
		}
		// Both index calls always run, even when a change is empty; the permission checks above
		// are what is skipped for empty changes.
		permissionIndex.changeProjectRoleAssignments(projectIdOrAlias, change.instanceChange);
		permissionIndex.changeGlobalProjectRoleAssignments(change.globalChange);
	}

	/**
	 * Changes basic role assignments according to the {@link GlobalAndInstanceRoleChange}.
	 */
	public void changeBasicRoleAssignments(EBasicPermissionScope permissionScope, String instanceId,
			GlobalAndInstanceRoleChange change) throws StorageException, UnauthorizedException {
		// Basic instance changes need EDIT_ROLES on that instance within the given scope; global
		// changes additionally need EDIT_GLOBAL_ROLES.
		if (change.instanceChange.hasChange()) {
			userPermissions.getBasicPermissions().checkBasicPermission(permissionScope, instanceId,
					EBasicPermission.EDIT_ROLES);
		}
		// Note that global permissions are not required if only instance-specific role assignments are modified
		if (change.globalChange.hasChange()) {
			userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
		}
		permissionIndex.changeBasicRoleAssignments(permissionScope, instanceId, change.instanceChange);
		permissionIndex.changeGlobalBasicRoleAssignments(permissionScope, change.globalChange);
	}

	/**
	 * Stores the given {@link GlobalRole}.
	 * 
	 * @param globalRole
	 *            The global role that should be stored.
	 * @param oldGlobalRoleName
	 *            The old name of the role. This is only used if the role is modified and renamed. null is allowed if
	 *            this is a new role.
	 */
	public void setGlobalRole(GlobalRole globalRole, String oldGlobalRoleName) throws StorageException, UnauthorizedException {
		// Creating, renaming and removing roles all need EDIT_ROLES, not EDIT_GLOBAL_ROLES.
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.setGlobalRole(oldGlobalRoleName, globalRole);
	}

	/**
	 * Stores the given {@link ProjectRole}.
	 * 
	 * @param projectRole
	 *            The project role that should be stored.
	 * @param oldProjectRoleName
	 *            The old name of the role. This is only used if the role is modified and renamed. null is allowed if
	 *            this is a new role.
	 */
	public void setProjectRole(ProjectRole projectRole, String oldProjectRoleName) throws StorageException, UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.setProjectRole(oldProjectRoleName, projectRole);
	}

	/**
	 * Removes the global role with the given name.
	 *
	 * @param globalRoleName
	 *            The role that should be removed.
	 */
	public void removeGlobalRole(String globalRoleName) throws StorageException, UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.removeGlobalRole(globalRoleName);
	}

	/**
	 * Removes the project role with the given name.
	 * 
	 * @param projectRoleName
	 *            The role that should be removed.
	 */
	public void removeProjectRole(String projectRoleName) throws StorageException, UnauthorizedException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.removeProjectRole(projectRoleName);
	}

	/** Removes all non-global role assignments of the given project. */
	public void removeAllProjectRoleAssignments(ProjectInfo project) throws UnauthorizedException, StorageException {
		// The alias is preferred over the id, so assignments are read and removed under the alias
		// when one exists.
		String idOrAlias = project.getAlias();
		if (idOrAlias == null) {
			idOrAlias = project.getId();
		}

		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex, Optional.ofNullable(idOrAlias),
				EProjectPermission.EDIT_ROLES);

		Set<RoleAssignmentWithGlobalInfo> roles = permissionIndex.getProjectRoles(idOrAlias);

		Set<RoleAssignment> removedRoles = new HashSet<>();
		for (RoleAssignmentWithGlobalInfo projectRole : roles) {
			// Assignments that come from global roles stay; only those stored directly on the
			// project are removed.
			if (!projectRole.isGlobal) {
				removedRoles.add(projectRole);
			}
		}
		// Nothing is added; only the collected non-global assignments are removed.
		RoleChange change = new RoleChange(CollectionUtils.emptySet(), removedRoles);

		permissionIndex.changeProjectRoleAssignments(idOrAlias, change);

	}

}
