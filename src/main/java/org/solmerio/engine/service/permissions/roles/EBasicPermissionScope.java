package org.solmerio.engine.service.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Scopes for {@link EBasicPermission}s. A {@link EBasicPermissionScope} defines
 * the primary model object type the scoped permissions relate to and what
 * {@link EGlobalPermission} is required to create new instances.
 */
@ExportToJavaScript
public enum EBasicPermissionScope {
	/** Permission scope regarding users. */
	USERS("user", EGlobalPermission.CREATE_USERS),

	/** Permission scope regarding groups. */
	GROUPS("group", EGlobalPermission.CREATE_GROUPS),

	/** Permission scope regarding analysis profiles. */
	ANALYSIS_PROFILES("analysis profile", EGlobalPermission.CREATE_ANALYSIS_PROFILES),

	/** Permission scope regarding metric threshold configurations. */
	METRIC_THRESHOLD_CONFIGURATIONS("metric threshold configuration",
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS),

	/** Permission scope regarding external tool accounts. */
	EXTERNAL_TOOL_ACCOUNTS("external credentials", EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS);

	/** Readable name of the scope for messages. */
	public final String readableName;

	/**
	 * The {@link EGlobalPermission} required to create new objects of the
	 * scoped object type.
	 */
	public final EGlobalPermission createPermission;

	/** Creates a new {@link EBasicPermissionScope}. */
	EBasicPermissionScope(String readableName, EGlobalPermission createPermission) {
		// The readable name is used in messages, for example "external credentials" for the
		// external tool account scope.
		this.readableName = readableName;
		// Each scope maps to exactly one create permission, so new scopes also need a matching
		// global permission.
		this.createPermission = createPermission;
	}
}
