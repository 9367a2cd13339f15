package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

/** Snapshot of the project role as stored from storage version 62 on. */
public class MigratedV62ProjectRole extends MigratedV62RoleBase<MigratedV62EProjectPermission> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MigratedV62ProjectRole(String readableName, String description, Set<MigratedV62EProjectPermission> permissions) {
		super(readableName, description, permissions);
	}

	/** Constructor. */
	public MigratedV62ProjectRole(String readableName, String description, boolean isMutable,
			Set<MigratedV62EProjectPermission> permissions) {
		super(readableName, description, isMutable, permissions);
	}
}
