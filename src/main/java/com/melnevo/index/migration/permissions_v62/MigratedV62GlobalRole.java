package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

/** Snapshot of the global role as stored from storage version 62 on. */
public class MigratedV62GlobalRole extends MigratedV62RoleBase<MigratedV62EGlobalPermission> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MigratedV62GlobalRole(String readableName, String description, Set<MigratedV62EGlobalPermission> permissions) {
		super(readableName, description, permissions);
	}

	/** Constructor. */
	public MigratedV62GlobalRole(String readableName, String description, boolean isMutable,
			Set<MigratedV62EGlobalPermission> permissions) {
		super(readableName, description, isMutable, permissions);
	}
}
