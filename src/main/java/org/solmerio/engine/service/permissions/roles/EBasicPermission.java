package org.solmerio.engine.service.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Basic permission. These are combined in roles to give access to a specific set
 * of (hardcoded) features.
 */
@ExportToJavaScript
public enum EBasicPermission {
	/** Contains {@link #readableName}. */
	VIEW("View"),

	/** Contains {@link #readableName}. */
	EDIT("Edit"),

	/** Contains {@link #readableName}. */
	DELETE("Delete"),

	/** Contains {@link #readableName}. */
	EDIT_ROLES("Assign Roles");

	/** User-readable name of this permission. */
	public final String readableName;

	/** Constructor. */
	private EBasicPermission(String readableName) {
		// The readable name is only for display; the constant name, not this text, identifies the
		// permission.
		this.readableName = readableName;
	}
}
