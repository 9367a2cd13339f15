package org.solmerio.engine.service.permissions.roles;

import java.util.Set;

/**
 * Role definition of a role. A role combines a set of permissions.
 * 
 * @param <T>
 *            Permission type.
 */
public interface IRole<T> {

	/** Returns the human-readable name of this role. */
	public String getReadableName();

	/** Returns the human-readable description of this role. */
	public String getDescription();

	/** Returns the permissions that this role grants. */
	public Set<T> getPermissions();

	/**
	 * Flag if the role is mutable. True for mutable roles, false for roles,
	 * whose permissions may not be edited.
	 */
	public boolean isMutable();
}
