package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Removes the no longer used TfS build support project option
 */
public class MigrateVersion20RemoveTfsBuildSupportOption extends KeyRemovalMigratorBase {

	/** The defunct project option suffix */
	public static final String KEYS_TO_DELETE_SUFFIX = ":tga.tfs-build-support";

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V20;
	}

	@Override
	protected boolean isKeyToBeDeleted(String key) {
		// The suffix match removes the option under any key prefix. For example,
		// "p1:tga.tfs-build-support" is removed.
		return key.endsWith(KEYS_TO_DELETE_SUFFIX);
	}

}
