package com.melnevo.index.migration.threshold;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;

/** Known XML versions. */
public enum EMigrateV23VersionEnum implements IXmlFileVersion<MigrateV23MetricThresholdConfiguration> {
	/** Metric threshold configuration file version. */
	VERSION_1_0_0;

	/** Always throws, as this is not meant for actual XML migration. */
	@Override
	public String migrate(String xml) throws MigrationException {
		// The enum only names the version; any call that tries to migrate XML through it fails.
		throw new MigrationException(
				"This is not meant for actual XML migration!");
	}
}
