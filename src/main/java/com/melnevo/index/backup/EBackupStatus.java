package com.melnevo.index.backup;

/** The status of a backup import. */
public enum EBackupStatus {

	/** The import is in progress. */
	IN_PROGRESS,

	/** The import was successful. */
	SUCCESS,

	/** The import failed. */
	FAILURE;
}
