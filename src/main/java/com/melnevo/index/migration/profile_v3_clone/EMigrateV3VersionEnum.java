package com.melnevo.index.migration.profile_v3_clone;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;

/** Known XML versions. */
public enum EMigrateV3VersionEnum implements IXmlFileVersion<MigrateV3AnalysisProfile> {
	/** Profile file version. */
	ANALYSIS_PROFILE_VERSION_3;

	/** Always throws, as this is not meant for actual XML migration. */
	@Override
	public String migrate(String xml) throws MigrationException {
		// The enum only names the version; any call that tries to migrate XML through it fails.
		throw new MigrationException(
				"This is not meant for actual XML migration!");
	}
}
