/*
 * Result of a multi-file range coverage import, built by
 * ExternalAnalysisImportInfoMultiFileRangeCoverage.createAnalysisResult from that info's coverage
 * data and partial-report flag. Both values are returned as stored through getData and
 * isPartOfPartialReport.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;

/** Result of an external analysis for {@link MultiFileRangeCoverageInfo}. */
public class ExternalAnalysisResultMultiFileRangeCoverage
		extends ExternalAnalysisResult<MultiFileRangeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	private final MultiFileRangeCoverageInfo coverageInfo;
	/** @see ExternalAnalysisImportInfoMultiFileRangeCoverage#partOfPartialReport */
	private final boolean partOfPartialReport;

	/** Constructor */
	public ExternalAnalysisResultMultiFileRangeCoverage(MultiFileRangeCoverageInfo coverageInfo,
			boolean partOfPartialReport) {
		this.coverageInfo = coverageInfo;
		this.partOfPartialReport = partOfPartialReport;
	}

	@Override
	public MultiFileRangeCoverageInfo getData() {
		return coverageInfo;
	}

	/** @see #partOfPartialReport */
	public boolean isPartOfPartialReport() {
		// True when the coverage is only a part of what the agent recorded, as set by the import
		// info that created this result.
		return partOfPartialReport;
	}
}
