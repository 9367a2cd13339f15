package org.solmerio.engine.service.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Configuration features. To be configured, each feature requires the
 * corresponding project or global permission.
 */
@ExportToJavaScript
public enum EConfigurationFeature {
	/**
	 * Constants carry no data; the link to a required permission is not kept in this enum.
	 */
	CONFIGURE_PROJECTS,

	CONFIGURE_ANALYSIS_PROFILES,

	CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS,

	CONFIGURE_USERS,

	CONFIGURE_GROUPS,

	/**
	 * Renaming a constant changes the name exported to JavaScript, so both sides must change
	 * together.
	 */
	CONFIGURE_EXTERNAL_CREDENTIALS
}
