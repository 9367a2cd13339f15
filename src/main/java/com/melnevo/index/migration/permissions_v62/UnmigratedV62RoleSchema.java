package com.melnevo.index.migration.permissions_v62;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Snapshot of the role schema, which held all custom global and project roles in one stored object before storage
 * version 62. The built-in admin roles are not stored but part of the returned roles.
 */
public class UnmigratedV62RoleSchema implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The custom project roles by name. */
	private final Map<String, UnmigratedV62ProjectRole> projectRolesByName = new HashMap<>();

	/** The custom global roles by name. */
	private final Map<String, UnmigratedV62GlobalRole> globalRolesByName = new HashMap<>();

	/** Returns the global roles, including the instance admin role. */
	public Set<UnmigratedV62GlobalRole> getGlobalRoles() {
		Set<UnmigratedV62GlobalRole> roles = new LinkedHashSet<>();
		roles.add(UnmigratedV62DefaultGlobalRoles.INSTANCE_ADMIN);
		if (globalRolesByName != null) {
			roles.addAll(globalRolesByName.values());
		}
		return roles;
	}

	/** Returns the project roles, including the project admin role. */
	public Set<UnmigratedV62ProjectRole> getProjectRoles() {
		Set<UnmigratedV62ProjectRole> roles = new LinkedHashSet<>();
		roles.add(UnmigratedV62DefaultProjectRoles.PROJECT_ADMIN);
		if (projectRolesByName != null) {
			roles.addAll(projectRolesByName.values());
		}
		return roles;
	}
}
