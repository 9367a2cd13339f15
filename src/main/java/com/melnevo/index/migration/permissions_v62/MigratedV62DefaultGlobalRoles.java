package com.melnevo.index.migration.permissions_v62;

import java.util.EnumSet;

/** The built-in global roles from storage version 62 on, which are not stored as custom roles. */
public final class MigratedV62DefaultGlobalRoles {

	/** The global role for the administrator of the instance. */
	public static final MigratedV62GlobalRole INSTANCE_ADMIN = new MigratedV62GlobalRole("Instance Admin",
			"The instance admin has all global permissions.", false, EnumSet.allOf(MigratedV62EGlobalPermission.class));

	/** Constant holder. */
	private MigratedV62DefaultGlobalRoles() {
	}
}
