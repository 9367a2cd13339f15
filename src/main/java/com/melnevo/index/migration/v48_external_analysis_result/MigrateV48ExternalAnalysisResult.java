package com.melnevo.index.migration.v48_external_analysis_result;

import com.melnevo.index.migration.UnmigratableValuesBranchedStoreMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Migration of the external analysis results to storage system version 48, from which on each value is a collection
 * of typed results instead of a bare coverage object. The stored form of those coverage objects before this version
 * is not known any more, so values holding one are refused; all other values (e.g. the commit infos) are kept.
 */
public class MigrateV48ExternalAnalysisResult extends UnmigratableValuesBranchedStoreMigratorBase {

	/** Constructor. */
	public MigrateV48ExternalAnalysisResult() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V48, "external-analysis-results", "MultiFileRangeCoverageInfo");
	}
}
