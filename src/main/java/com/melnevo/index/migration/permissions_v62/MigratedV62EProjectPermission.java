package com.melnevo.index.migration.permissions_v62;

/**
 * Snapshot of the project permissions as stored from storage version 62 on, where EXCLUDE_RED_FINDINGS and
 * EXCLUDE_YELLOW_FINDINGS replace EDIT_BLACKLIST.
 */
public enum MigratedV62EProjectPermission {

	/** Constants as stored (serialization identifies enum constants by name). */
	VIEW, EDIT, DELETE, EDIT_BASELINES, EDIT_TASKS, EXCLUDE_RED_FINDINGS, EXCLUDE_YELLOW_FINDINGS, EDIT_ARCHITECTURES,
	EDIT_ISSUE_METRICS, EXTERNAL_UPLOADS, TRIGGER_COMMIT_HOOK, BACKUP_DATA, EDIT_ROLES, EDIT_PROJECT_OPTION, VIEW_ALL_USER_DATA;
}
