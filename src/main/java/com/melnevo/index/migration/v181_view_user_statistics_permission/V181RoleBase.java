/*
 * Holds a stored role's name, description, mutability flag and permission set; the migrator only
 * reads and extends the permissions.
 */
package com.melnevo.index.migration.v181_view_user_statistics_permission;

import java.io.Serializable;
import java.util.Set;

/**
 * Role migration.
 */
public abstract class V181RoleBase<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The readable name of the role. */
	private final String readableName;

	/** Role description. */
	private final String description;

	/** The assigned permissions. */
	private final Set<T> permissions;

	/**
	 * Is mutable.
	 */
	private final boolean isMutable;

	/**
	 * Constructor.
	 */
	protected V181RoleBase(String readableName, String description, boolean isMutable, Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// The caller's set is kept without copying, so addPermission changes it and it must accept
		// additions.
		this.permissions = permissions;
		this.isMutable = isMutable;
	}

	public Set<T> getPermissions() {
		return permissions;
	}

	/**
	 * Adding a permission already present leaves the set unchanged, since Set.add ignores
	 * duplicates.
	 */
	public void addPermission(T permission) {
		permissions.add(permission);
	}
}
