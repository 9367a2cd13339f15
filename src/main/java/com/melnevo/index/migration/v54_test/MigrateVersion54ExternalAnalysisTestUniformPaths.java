package com.melnevo.index.migration.v54_test;

import com.melnevo.index.migration.UnmigratableValuesBranchedStoreMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Migration of the uniform paths of the test executions in the external analysis results to storage system version
 * 54. The former form of these paths is not known any more, so values holding test executions are refused; all others
 * are kept.
 */
public class MigrateVersion54ExternalAnalysisTestUniformPaths extends UnmigratableValuesBranchedStoreMigratorBase {

	/** Constructor. */
	public MigrateVersion54ExternalAnalysisTestUniformPaths() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V54, "external-analysis-results", "TestExecution");
	}
}
