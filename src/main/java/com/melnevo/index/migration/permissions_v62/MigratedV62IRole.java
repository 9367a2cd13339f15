package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

/**
 * Snapshot of the role interface (from storage version 62 on).
 *
 * @param <T>
 *            the permission type
 */
public interface MigratedV62IRole<T> {

	/** Returns the name of the role shown in the UI. */
	String getReadableName();

	/** Returns the permissions of the role. */
	Set<T> getPermissions();

	/** Returns whether the role can be changed. */
	boolean isMutable();
}
