package org.solmerio.engine.service.permissions.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.solmerio.engine.service.permissions.RoleChange;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Container for the global role and global basic role changes.
 */
@ExportToJavaScript
public class GlobalRoleChanges {

	/** Changes to global roles. */
	@JsonProperty("globalRolesChange")
	public final RoleChange globalRolesChange;

	/** Changes to global project roles. */
	@JsonProperty("globalProjectRolesChange")
	public final RoleChange globalProjectRolesChange;

	/** Changes to global basic permissions grouped by their scope. */
	@JsonProperty("globalBasicRoleChangesByScope")
	public final Map<EBasicPermissionScope, RoleChange> globalBasicRoleChangesByScope;

	/** Creates a new {@link GlobalRoleChanges} instance. */
	public GlobalRoleChanges(RoleChange globalRolesChange, RoleChange globalProjectRolesChange,
			Map<EBasicPermissionScope, RoleChange> globalBasicRoleChangesByScope) {
		// The map is stored as given, without a copy, so later changes by the caller show through;
		// scopes absent from the map carry no basic role change.
		this.globalRolesChange = globalRolesChange;
		// No null checks are made here, so any of the three changes may be null after
		// construction.
		this.globalProjectRolesChange = globalProjectRolesChange;
		this.globalBasicRoleChangesByScope = globalBasicRoleChangesByScope;
	}
}
