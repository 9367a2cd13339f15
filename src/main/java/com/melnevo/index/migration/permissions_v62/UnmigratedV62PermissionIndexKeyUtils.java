package com.melnevo.index.migration.permissions_v62;

/**
 * Keys of the permission index before storage version 62. The entry kinds are named as in the current index
 * ({@code ROLE_ASSIGNMENTS#<subject type>#<id>}); the role schema was the single entry of kind {@code ROLE_SCHEMA}.
 */
public final class UnmigratedV62PermissionIndexKeyUtils {

	/** Key of the role schema entry. */
	private static final String ROLE_SCHEMA_KEY = "ROLE_SCHEMA";

	/** Prefix of all role assignment entries. */
	private static final String ROLE_ASSIGNMENTS_PREFIX = "ROLE_ASSIGNMENTS";

	/** Utility class. */
	private UnmigratedV62PermissionIndexKeyUtils() {
	}

	/** Returns the key of the role schema entry. */
	public static String createRoleSchemaKey() {
		return ROLE_SCHEMA_KEY;
	}

	/** Returns the prefix of all role assignment entries. */
	public static String createAllRoleAssignmentKeyPrefix() {
		return ROLE_ASSIGNMENTS_PREFIX;
	}
}
