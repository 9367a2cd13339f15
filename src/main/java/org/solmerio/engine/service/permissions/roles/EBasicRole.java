package org.solmerio.engine.service.permissions.roles;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Permission levels for assigning rights to particular users or groups. Each
 * level grants a fixed set of {@link EBasicPermission}s.
 */
@ExportToJavaScript
public enum EBasicRole implements IRole<EBasicPermission> {
	/** Viewers can only view. */
	VIEWER("Viewer", EnumSet.of(EBasicPermission.VIEW)),

	/** Editors can view and edit. */
	EDITOR("Editor", EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)),

	/** Owners can view, edit, delete, and assign roles. */
	OWNER("Owner", EnumSet.allOf(EBasicPermission.class));

	/** See {@link #getReadableName()}. */
	private final String readableName;

	/** See {@link #getPermissions()}. */
	private final EnumSet<EBasicPermission> permissions;

	/** Constructor. */
	private EBasicRole(String readableName, EnumSet<EBasicPermission> permissions) {
		// The sets are created once per constant and returned directly by the getter, so callers
		// must not modify them.
		this.readableName = readableName;
		this.permissions = permissions;
	}

	@Override
	public String getReadableName() {
		return readableName;
	}

	/** Always null, as no description is available. */
	@Override
	public String getDescription() {
		// Callers of the role interface must handle a null description for basic roles.
		return null;
	}

	@Override
	public Set<EBasicPermission> getPermissions() {
		return permissions;
	}

	/**
	 * Returns the {@link #getReadableName()}
	 */
	@Override
	public String toString() {
		// The readable name is returned, not the constant name, so string form does not round-trip
		// through valueOf.
		return readableName;
	}

	/**
	 * Roles are immutable as they are hardcoded.
	 */
	@Override
	public boolean isMutable() {
		// Basic roles are fixed constants, so their permissions can never be edited.
		return false;
	}
}
