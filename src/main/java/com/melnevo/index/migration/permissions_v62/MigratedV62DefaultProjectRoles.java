package com.melnevo.index.migration.permissions_v62;

import java.util.EnumSet;

/** The built-in project roles from storage version 62 on, which are not stored as custom roles. */
public final class MigratedV62DefaultProjectRoles {

	/** The project role with all project permissions. */
	public static final MigratedV62ProjectRole PROJECT_ADMIN = new MigratedV62ProjectRole("Project Administrator",
			"Project administrators have all available project permissions for a project. This role is not editable.",
			false, EnumSet.allOf(MigratedV62EProjectPermission.class));

	/** Constant holder. */
	private MigratedV62DefaultProjectRoles() {
	}
}
