package com.melnevo.index.migration.permissions_v62;

/**
 * Snapshot of the basic roles as stored from storage version 62 on.
 */
public enum MigratedV62EBasicRole {

	/** Constants as stored (serialization identifies enum constants by name). */
	VIEWER, EDITOR, OWNER;
}
