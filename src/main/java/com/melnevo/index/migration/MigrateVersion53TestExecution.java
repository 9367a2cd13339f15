package com.melnevo.index.migration;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Migration of the test executions in the external analysis results to storage system version 53. The stored form of
 * test executions before this version is not known any more, so values holding one are refused; all others are kept.
 */
public class MigrateVersion53TestExecution extends UnmigratableValuesBranchedStoreMigratorBase {

	/** Constructor. */
	public MigrateVersion53TestExecution() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V53, "external-analysis-results", "TestExecution");
	}
}
