package com.melnevo.index.migration.permissions_v62;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for all roles.
 */
public abstract class MigratedV62RoleBase<T> implements MigratedV62IRole<T>,
		Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of role that is displayed on UI. */
	private final String readableName;

	/** Description of role. Might be null */
	private final String description;

	/** Set of assigned permissions. */
	private final Set<T> permissions;

	/** If <code>true</code>, role can be changed. */
	private final boolean isMutable;

	/**
	 * Creates a mutable role base object
	 * 
	 * @param readableName
	 *            human readable name
	 * @param description
	 *            human readable description
	 * @param permissions
	 *            set of assigned permissions.
	 */
	protected MigratedV62RoleBase(String readableName, String description,
			Set<T> permissions) {
		// Roles built without an explicit flag are always mutable.
		this(readableName, description, true, permissions);
	}

	/**
	 * Creates a role base object
	 * 
	 * @param readableName
	 *            human readable name
	 * @param description
	 *            human readable description
	 * @param isMutable
	 *            If <code>true</code>, role can be changed.
	 * @param permissions
	 *            set of assigned permissions.
	 */
	protected MigratedV62RoleBase(String readableName, String description,
			boolean isMutable, Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// The given set is stored without a copy, so later changes by the caller are visible
		// through getPermissions.
		this.permissions = permissions;
		this.isMutable = isMutable;
	}

	/**
	 * Creates a mutable role base object
	 * 
	 * @param readableName
	 *            human readable name
	 * @param description
	 *            human readable description
	 * @param permissions
	 *            assigned permissions.
	 */
	protected MigratedV62RoleBase(String readableName, String description,
			T[] permissions) {
		// Duplicate array entries collapse to one permission in the resulting set.
		this(readableName, description, CollectionUtils.asHashSet(permissions));
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public Set<T> getPermissions() {
		// The stored set itself is returned, so callers can change the role's permissions even
		// when isMutable is false.
		return permissions;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The string form is the readable name only; description and permissions are omitted.
		return getReadableName();
	}

	@Override
	public boolean isMutable() {
		return isMutable;
	}
}
