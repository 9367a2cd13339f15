package com.melnevo.index.migration.permissions_v62;

import java.util.EnumSet;

/** The built-in global roles before storage version 62, which are not stored as custom roles. */
public final class UnmigratedV62DefaultGlobalRoles {

	/** The global role for the administrator of the instance. */
	public static final UnmigratedV62GlobalRole INSTANCE_ADMIN = new UnmigratedV62GlobalRole("Instance Admin",
			"The instance admin has all global permissions.", false,
			EnumSet.allOf(UnmigratedV62EGlobalPermission.class));

	/** Constant holder. */
	private UnmigratedV62DefaultGlobalRoles() {
	}
}
