package com.melnevo.index.migration.permissions_v62;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Snapshot of the role schema class from storage version 62 on. From this version on the roles are stored one per
 * key, so the schema itself is no longer written; the class maps the serialized class name.
 */
public class MigratedV62RoleSchema implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The custom project roles by name. */
	private final Map<String, MigratedV62ProjectRole> projectRolesByName = new HashMap<>();

	/** The custom global roles by name. */
	private final Map<String, MigratedV62GlobalRole> globalRolesByName = new HashMap<>();
}
