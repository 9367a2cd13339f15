package com.melnevo.index.migration.permissions_v62;

import java.util.EnumSet;

/** The built-in project roles before storage version 62, which are not stored as custom roles. */
public final class UnmigratedV62DefaultProjectRoles {

	/** The project role with all project permissions. */
	public static final UnmigratedV62ProjectRole PROJECT_ADMIN = new UnmigratedV62ProjectRole("Project Administrator",
			"Project administrators have all available project permissions for a project. This role is not editable.",
			false, EnumSet.allOf(UnmigratedV62EProjectPermission.class));

	/** Constant holder. */
	private UnmigratedV62DefaultProjectRoles() {
	}
}
