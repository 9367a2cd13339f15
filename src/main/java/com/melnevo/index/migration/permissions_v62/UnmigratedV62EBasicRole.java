package com.melnevo.index.migration.permissions_v62;

/**
 * Snapshot of the basic roles as stored before storage version 62.
 */
public enum UnmigratedV62EBasicRole {

	/** Constants as stored (serialization identifies enum constants by name). */
	VIEWER, EDITOR, OWNER;
}
