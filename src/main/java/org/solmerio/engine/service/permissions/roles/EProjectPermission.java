package org.solmerio.engine.service.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Project permissions that a user can possess.
 */
@ExportToJavaScript
public enum EProjectPermission {

	/** Contains {@link #readableName} / {@link #description}. */
	VIEW("View Project", "View the project in project-specific perspectives."),

	/** Contains {@link #readableName} / {@link #description}. */
	EDIT("Edit Project", "Edit the project configuration and pause/start the project analysis."),

	/** Contains {@link #readableName} / {@link #description}. */
	DELETE("Delete Project", "Delete the project."),

	/** Contains {@link #readableName} / {@link #description}. */
	EDIT_BASELINES("Edit Baselines", "Create, edit and delete baselines for the project."),

	/** Contains {@link #readableName} / {@link #description}. */
	EDIT_TASKS("Edit Tasks", "Create, edit and delete tasks for the project."),

	/** Contains {@link #readableName} / {@link #description}. */
	EXCLUDE_RED_FINDINGS("Flag Red Findings", "Flag red findings as tolerated or false positive."),

	/** Contains {@link #readableName} / {@link #description}. */
	EXCLUDE_YELLOW_FINDINGS("Flag Yellow Findings", "Flag yellow findings as tolerated or false positive."),

	/** Contains {@link #readableName} / {@link #description}. */
	EDIT_ARCHITECTURES("Edit Architectures", "Create, edit and delete architectures for the project."),

	/** Contains {@link #readableName} / {@link #description}. */
	EDIT_ISSUE_METRICS("Edit Issue Metrics", "Edit issue metrics of the project."),

	/** Contains {@link #readableName} / {@link #description}. */
	EXTERNAL_UPLOADS("Perform External Uploads", "Perform external uploads to the project."),

	/** Contains {@link #readableName} / {@link #description}. */
	TRIGGER_COMMIT_HOOK("Trigger Commit Hook",
			"Trigger scheduling a repository update trigger on a commit hook for a repository of the project."),

	/** Contains {@link #readableName} / {@link #description}. */
	BACKUP_DATA("Backup Project Data", "Create backups of project data."),

	/** Contains {@link #readableName} / {@link #description}. */
	EDIT_ROLES("Assign Roles",
			"Edit role assignments of the project to grant a set of permissions to other users or group members within the project."),

	/** Contains {@link #readableName} / {@link #description}. */
	EDIT_PROJECT_OPTION("Edit Project Options", "Edit project options."),

	/** Contains {@link #readableName} / {@link #description}. */
	VIEW_ALL_USER_DATA("View All User Data",
			"View data from other users in the project in case the data privacy option is enabled.");

	/** User-readable name of this permission. */
	public final String readableName;

	/** Description of what this permission allows. */
	public final String description;

	/** Constructor. */
	private EProjectPermission(String readableName, String description) {
		// Both texts are for display only; the constant name identifies the permission in stored
		// and exported data.
		this.readableName = readableName;
		// EXCLUDE_RED_FINDINGS and EXCLUDE_YELLOW_FINDINGS are shown as flagging permissions, so
		// the readable names differ from the constant names.
		this.description = description;
	}
}
