package com.melnevo.index.migration.external_credentials_v47;

import com.melnevo.index.migration.UnmigratableStoresMigratorBase;

import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Migration of the external credentials (accounts of external tools) to storage system version 47. Their stored form
 * before this version is not known any more, so stored credentials are refused.
 */
public class MigrateVersionV47ExternalCredentialsIndex extends UnmigratableStoresMigratorBase {

	/** Constructor. */
	public MigrateVersionV47ExternalCredentialsIndex() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V47, Set.of("external-credentials"),
				"the stored form of the external credentials before this version is not known");
	}
}
