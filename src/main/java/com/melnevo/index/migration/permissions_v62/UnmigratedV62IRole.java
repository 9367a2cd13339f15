package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

/**
 * Snapshot of the role interface (before storage version 62).
 *
 * @param <T>
 *            the permission type
 */
public interface UnmigratedV62IRole<T> {

	/** Returns the name of the role shown in the UI. */
	String getReadableName();

	/** Returns the permissions of the role. */
	Set<T> getPermissions();

	/** Returns whether the role can be changed. */
	boolean isMutable();
}
