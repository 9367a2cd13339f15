package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

/** Snapshot of the project role as stored before storage version 62. */
public class UnmigratedV62ProjectRole extends UnmigratedV62RoleBase<UnmigratedV62EProjectPermission> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UnmigratedV62ProjectRole(String readableName, String description, boolean isMutable,
			Set<UnmigratedV62EProjectPermission> permissions) {
		super(readableName, description, isMutable, permissions);
	}
}
