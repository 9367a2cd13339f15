package org.solmerio.engine.service.permissions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.IRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class for representing/managing the role schema for the instance.
 */
public class RoleSchema implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Basic roles. */
	private static final Map<String, EBasicRole> BASIC_ROLES = new HashMap<>();

	/**
	 * Maps the names of all project roles to corresponding role. Does not
	 * include built-in roles! They are handled in methods.
	 **/
	private final Map<String, ProjectRole> projectRolesByName = new HashMap<>();

	/** Maps the names of all global roles to corresponding role. */
	private final Map<String, GlobalRole> globalRolesByName = new HashMap<>();

	//Init
	static {
		Arrays.stream(EBasicRole.values())
				.forEach(role -> BASIC_ROLES.put(role.getReadableName(), role));
	}

	/**
	 * Returns the EBasicRole for the given name. Returns null if the name is invalid.
	 */
	public EBasicRole getBasicRole(String roleName) {
		return BASIC_ROLES.get(roleName);
	}
	
	/**
	 * Validates format of role. Throws StorageException if violated.
	 */
	private static void validateRole(IRole<?> role) throws StorageException {
		if (role == null) {
			throw new StorageException("Invalid role null");
		}

		if (role.getReadableName() == null) {
			throw new StorageException("Role is missing a readable name.");
		}

		if (role.getDescription() == null) {
			throw new StorageException("Role is missing a description.");
		}

		Set<?> permissions = role.getPermissions();
		if (permissions == null || permissions.isEmpty()) {
			throw new StorageException("Role is missing permissions.");
		}
	}

	/**
	 * Returns the GlobalRole with the given name. Returns null if the name is invalid.
	 */
	public GlobalRole getGlobalRole(String roleName) {
		return getRole(globalRolesByName, roleName, DefaultGlobalRoles.INSTANCE_ADMIN);
	}

	/**
	 * Returns the globally set of defined global roles.
	 */
	public Set<GlobalRole> getGlobalRoles() {
		return getRoles(globalRolesByName, DefaultGlobalRoles.INSTANCE_ADMIN);
	}

	/**
	 * Adds or updates the given global role.
	 *
	 * <p>The provided oldRoleName specifies the name of the old role in case the
	 * role gets renamed (otherwise, this parameter should be left empty). The
	 * name of the new role is determined by the {@link IRole#getReadableName()}
	 * property of the given role object.
	 */
	public void setGlobalRole(String oldRoleName, GlobalRole globalRole) throws StorageException {
		setRole(globalRolesByName, oldRoleName, globalRole, "Instance Admin");
	}

	/**
	 * Deletes the global role with the given readable name.
	 */
	public void deleteGlobalRole(String roleName) throws StorageException {
		deleteRole(globalRolesByName, roleName, "Instance Admin");
	}

	/**
	 * Returns the ProjectRole with the given name. Returns null if the name is
	 * invalid.
	 */
	public ProjectRole getProjectRole(String roleName) {
		return getRole(projectRolesByName, roleName, DefaultProjectRoles.PROJECT_ADMIN);
	}

	/**
	 * Returns the globally set of defined project roles.
	 */
	public Set<ProjectRole> getProjectRoles() {
		return getRoles(projectRolesByName, DefaultProjectRoles.PROJECT_ADMIN);
	}

	/**
	 * Adds or updates the given project role.
	 *
	 * <p>The provided oldRoleName specifies the name of the old role in case the
	 * role gets renamed (otherwise, this parameter should be left empty). The
	 * name of the new role is determined by the {@link IRole#getReadableName()}
	 * property of the given role object.
	 */
	public void setProjectRole(String oldRoleName, ProjectRole projectRole) throws StorageException {
		setRole(projectRolesByName, oldRoleName, projectRole, "Project Administrator");
	}

	/**
	 * Deletes the role with the given readable name.
	 */
	public void deleteProjectRole(String roleName) throws StorageException {
		deleteRole(projectRolesByName, roleName, "Project Administrator");
	}

	/**
	 * Deletes the role with the given readable name.
	 */
	private static void deleteRole(Map<String, ? extends IRole<?>> rolesByName, String roleName,
			String disallowedRoleName) throws StorageException {
		ensureRoleNameAllowed(roleName, disallowedRoleName);
		ensureRoleExists(rolesByName, roleName);

		rolesByName.remove(roleName);
	}

	/**
	 * Returns the role from the given map with the given name or the given
	 * fixedRole in case the names match.
	 */
	private static <V extends IRole<?>> V getRole(Map<String, V> rolesByName, String roleName, V fixedRole) {
		if (fixedRole.getReadableName().equals(roleName)) {
			return fixedRole;
		}
		return rolesByName.get(roleName);
	}

	/**
	 * Returns a set with all dynamically added roles in the given map plus the
	 * fixed role
	 */
	private static <V extends IRole<?>> Set<V> getRoles(Map<String, V> rolesByName, V fixedRole) {
		Collection<V> dynamicRoles = rolesByName.values();
		Set<V> result = new HashSet<>(dynamicRoles.size() + 1);
		result.addAll(dynamicRoles);
		result.add(fixedRole);

		return result;
	}

	/**
	 * Adds or updates the given role.
	 *
	 * <p>The provided oldRoleName specifies the name of the old role in case the
	 * role gets renamed (otherwise, this parameter should be left empty). The
	 * name of the new role is determined by the {@link IRole#getReadableName()}
	 * property of the given role object.
	 */
	private static <V extends IRole<?>> void setRole(Map<String, V> rolesByName, String oldRoleName, V role,
			String disallowedRoleName) throws StorageException {

		validateRole(role);

		if (isRoleRename(oldRoleName, role)) {
			ensureRoleExists(rolesByName, oldRoleName);

			rolesByName.remove(oldRoleName);
		}

		String roleName = role.getReadableName();

		ensureRoleNameAllowed(roleName, disallowedRoleName);

		rolesByName.put(roleName, role);
	}

	/**
	 * Throws a {@link StorageException} if the given role name is not allowed.
	 */
	private static void ensureRoleNameAllowed(String roleName, String disallowedRoleName) throws StorageException {
		if (disallowedRoleName.equals(roleName)) {
			throw new StorageException("Can't change role: " + disallowedRoleName);
		}
	}

	/**
	 * Returns true iff the old role name is non-empty and does not match the
	 * role's new readable name.
	 */
	private static boolean isRoleRename(String oldRoleName, IRole<?> role) {
		return !StringUtils.isEmpty(oldRoleName) && !oldRoleName.equals(role.getReadableName());
	}

	/**
	 * Throws a {@link StorageException} if the provided role does not exist in
	 * this {@link RoleSchema}.
	 */
	private static void ensureRoleExists(Map<String, ? extends IRole<?>> rolesByName, String roleName)
			throws StorageException {
		if (!rolesByName.containsKey(roleName)) {
			throw new StorageException("Role doesn't exist: " + roleName);
		}
	}
}
