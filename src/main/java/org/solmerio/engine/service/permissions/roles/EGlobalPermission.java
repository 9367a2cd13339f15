package org.solmerio.engine.service.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * {@link EGlobalPermission} that a user can hold.
 */
@ExportToJavaScript
public enum EGlobalPermission {
	/** Contains {@link #readableName} / {@link #description}. */
	ACCESS_ADMINISTRATIVE_SERVICES("Access Administrative Services",
			"Allow access to administrative services. Mostly affects debug services."),

	/** Contains {@link #readableName} / {@link #description}. */
	ADMIN_DASHBOARDS("Admin Dashboards", "Allow viewing and editing all dashboards including admin dashboards."),

	/** Contains {@link #readableName} / {@link #description}. */
	BACKUP("Backup Global Data", "Allow backup of global data like users, groups and permissions."),

	/** Contains {@link #readableName} / {@link #description}. */
	CREATE_PROJECTS("Create Projects",
			"Allow creation of new projects. The creator has the project administrator role for the project upon creation."),

	/** Contains {@link #readableName} / {@link #description}. */
	CREATE_USERS("Create Users", "Allow creation of users. The creator has the owner role for the user upon creation."),

	/** Contains {@link #readableName} / {@link #description}. */
	CREATE_GROUPS("Create Groups",
			"Allow creation of groups. The creator has the owner role for the group upon creation."),

	/** Contains {@link #readableName} / {@link #description}. */
	CREATE_ANALYSIS_PROFILES("Create Analysis Profiles",
			"Allow creation of analysis profiles. The creator has the owner role for the analysis profile upon creation."),

	/** Contains {@link #readableName} / {@link #description}. */
	CREATE_METRIC_THRESHOLD_CONFIGURATIONS("Create Metric Threshold Configurations",
			"Allow creation of metric threshold configurations. The creator has the owner role for the metric threshold configuration upon creation."),

	/** Contains {@link #readableName} / {@link #description}. */
	CREATE_EXTERNAL_TOOL_ACCOUNTS("Create External Credentials",
			"Allow creation of new external credentials for repository connectors, issue trackers etc.. The creator has the owner role for the account upon creation."),

	/** Contains {@link #readableName} / {@link #description}. */
	EDIT_EXTERNAL_METRICS_SCHEMA("Edit External Metrics Schema",
			"Allow editing the external metrics schema."),

	/** Contains {@link #readableName} / {@link #description}. */
	EDIT_EXTERNAL_FINDINGS_SCHEMA("Edit External Findings Schema",
			"Allow editing external findings and finding groups."),

	/** Contains {@link #readableName} / {@link #description}. */
	EDIT_GLOBAL_NOTIFICATION_SETTINGS("Edit Global Notification Settings",
			"Allow editing global notification settings."),

	/** Contains {@link #readableName} / {@link #description}. */
	EDIT_SERVER_OPTIONS("Edit Server Options",
			"Allow editing server options via the settings page of the admin perspective."),

	/** Contains {@link #readableName} / {@link #description}. */
	EDIT_GLOBAL_ROLES("Assign Global Roles", "Allow assigning global roles to users or groups."),

	/** Contains {@link #readableName} / {@link #description}. */
	EDIT_ROLES(
			"Edit Roles",
			"Allow editing the permissions of global- and project roles. Note that a role edit affects all role assignments of that role."),

	/** Contains {@link #readableName} / {@link #description}. */
	VIEW_SYSTEM_STATUS("View System Status", "Allow viewing the system status via the system perspective.");

	/** User-readable name of this permission. */
	public final String readableName;

	/** Description of what this permission allows. */
	public final String description;

	/** Constructor. */
	private EGlobalPermission(String readableName, String description) {
		// The readable name is shown in role editing; the description explains the effect to the
		// user.
		this.readableName = readableName;
		// Several descriptions state that the creator receives the owner role on creation; that
		// grant is made outside this enum, so changes to it must keep these texts accurate.
		this.description = description;
	}
}
