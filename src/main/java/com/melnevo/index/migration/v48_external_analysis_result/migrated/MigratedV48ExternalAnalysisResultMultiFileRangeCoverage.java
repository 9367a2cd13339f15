package com.melnevo.index.migration.v48_external_analysis_result.migrated;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48MultiFileRangeCoverageInfo;

/** Wrapper around the external analysis result coverage. */
public class MigratedV48ExternalAnalysisResultMultiFileRangeCoverage extends
		MigratedV48ExternalAnalysisResult<V48MultiFileRangeCoverageInfo> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The coverage info. */
	private final V48MultiFileRangeCoverageInfo coverageInfo;

	/**
	 * Creates a wrapper around the given coverage info.
	 */
	public MigratedV48ExternalAnalysisResultMultiFileRangeCoverage(
			V48MultiFileRangeCoverageInfo coverageInfo) {
		// The superclass constructor is called without arguments, so the coverage info is held
		// only in this field.
		this.coverageInfo = coverageInfo;
	}

}
