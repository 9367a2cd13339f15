package com.melnevo.index.migration.permissions_v62;

import java.util.Set;

/** Snapshot of the global role as stored before storage version 62. */
public class UnmigratedV62GlobalRole extends UnmigratedV62RoleBase<UnmigratedV62EGlobalPermission> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UnmigratedV62GlobalRole(String readableName, String description, boolean isMutable,
			Set<UnmigratedV62EGlobalPermission> permissions) {
		super(readableName, description, isMutable, permissions);
	}
}
