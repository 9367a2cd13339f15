package com.melnevo.index.migration.v116_dashboards;

import java.util.Set;

/** A role with a set of permissions. */
public interface V116IRole<T> {

	/**
	 * Returns the name shown to users for this role.
	 */
	public String getReadableName();

	/** Returns a description of this role in readable form. */
	public String getDescription();

	/** Returns the assigned permissions. */
	public Set<T> getPermissions();
	
	/**
	 * Tells whether the role may be edited; basic enum roles always return false.
	 */
	public boolean isMutable();

}
