/*
 * Lists four dashboard permissions, each carrying a fixed display label, such as "Assign Roles"
 * for EDIT_ROLES.
 */
package com.melnevo.index.migration.v116_dashboards;

/** Basic permissions with their readable names. */
public enum V116EBasicPermission {
	VIEW("View"), EDIT("Edit"), DELETE("Delete"), EDIT_ROLES("Assign Roles");

	public final String readableName;

	private V116EBasicPermission(String readableName) {
		this.readableName = readableName;
	}

}
