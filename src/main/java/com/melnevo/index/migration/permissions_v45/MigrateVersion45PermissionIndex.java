package com.melnevo.index.migration.permissions_v45;

import com.melnevo.index.migration.UnmigratableStoresMigratorBase;

import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Migration of the permission index to storage system version 45. The stored form of the permissions before this
 * version is not known any more, so stored permissions are refused.
 */
public class MigrateVersion45PermissionIndex extends UnmigratableStoresMigratorBase {

	/** Constructor. */
	public MigrateVersion45PermissionIndex() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V45, Set.of("permissions"),
				"the stored form of the permissions before this version is not known");
	}
}
