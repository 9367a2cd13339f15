package com.melnevo.index.migration.permissions_v62;

/**
 * Snapshot of the project permissions as stored before storage version 62, where EDIT_BLACKLIST covered both
 * kinds of finding exclusion.
 */
public enum UnmigratedV62EProjectPermission {

	/** Constants as stored (serialization identifies enum constants by name). */
	VIEW, EDIT, DELETE, EDIT_BASELINES, EDIT_TASKS, EDIT_BLACKLIST, EDIT_ARCHITECTURES, EDIT_ISSUE_METRICS, EXTERNAL_UPLOADS,
	TRIGGER_COMMIT_HOOK, BACKUP_DATA, EDIT_ROLES, EDIT_PROJECT_OPTION, VIEW_ALL_USER_DATA;
}
