package com.melnevo.index.migration.permissions_v62;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

/**
 * Snapshot of the base class of roles as stored before storage version 62. Roles are equal if their names are.
 *
 * @param <T>
 *            the permission type
 */
public abstract class UnmigratedV62RoleBase<T> implements UnmigratedV62IRole<T>, Serializable {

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

	/** Constructor. */
	protected UnmigratedV62RoleBase(String readableName, String description, boolean isMutable, Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		this.isMutable = isMutable;
		this.permissions = permissions;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** {@inheritDoc} */
	@Override
	public Set<T> getPermissions() {
		return permissions;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isMutable() {
		return isMutable;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass()
				&& Objects.equals(readableName, ((UnmigratedV62RoleBase<?>) other).readableName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hashCode(readableName);
	}
}
