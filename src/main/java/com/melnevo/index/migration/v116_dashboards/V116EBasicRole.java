package com.melnevo.index.migration.v116_dashboards;

import java.util.EnumSet;
import java.util.Set;

/**
 * Enum for default roles.
 */
public enum V116EBasicRole implements V116IRole<V116EBasicPermission> {
	/** Viewer of a dashboard. */
	VIEWER("Viewer", EnumSet.of(V116EBasicPermission.VIEW)),

	/** Editor of a dashboard. */
	EDITOR("Editor", EnumSet.of(V116EBasicPermission.VIEW, V116EBasicPermission.EDIT)),

	/** Owner of a dashboard. */
	OWNER("Owner", EnumSet.allOf(V116EBasicPermission.class));

	/**
	 * The readable name of the role.
	 */
	private final String readableName;

	/**
	 * Contains the role permissions.
	 */
	private final EnumSet<V116EBasicPermission> permissions;

	/**
	 * Constructor.
	 */
	V116EBasicRole(String readableName, EnumSet<V116EBasicPermission> permissions) {
		this.readableName = readableName;
		this.permissions = permissions;
	}

	@Override
	public String getReadableName() {
		return readableName;
	}

	@Override
	public String getDescription() {
		// Basic roles carry no description, so callers must accept null here.
		return null;
	}

	@Override
	public Set<V116EBasicPermission> getPermissions() {
		// Returns the shared EnumSet held by the constant, so any change through this set alters
		// the role for every user of it.
		return permissions;
	}

	@Override
	public String toString() {
		return readableName;
	}

	@Override
	public boolean isMutable() {
		// Basic roles are fixed by the enum and are never edited.
		return false;
	}

}
