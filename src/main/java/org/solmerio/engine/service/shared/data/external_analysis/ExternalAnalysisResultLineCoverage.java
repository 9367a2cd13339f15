package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Result for line coverage
 */
public class ExternalAnalysisResultLineCoverage extends ExternalAnalysisResult<LineCoverageInfo> {
	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Line Coverage */
	private LineCoverageInfo lineCoverage;

	public ExternalAnalysisResultLineCoverage(LineCoverageInfo coverageInfo) {
		// Keeps a stable copy rather than the caller's object.
		this.lineCoverage = coverageInfo.createStableCopy();
	}

	@Override
	public LineCoverageInfo getData() {
		return lineCoverage;
	}

	/**
	 * Merges this result with a result from another upload. Uses
	 * {@link LineCoverageInfo#addAll}.
	 */
	public ExternalAnalysisResultLineCoverage mergeCoverage(
			ExternalAnalysisResultLineCoverage otherLineCoverage) {
		// Copies first so that neither this result nor the other is changed; the constructor then
		// copies the merged info once more.
		LineCoverageInfo merged = lineCoverage.createStableCopy();
		merged.addAll(otherLineCoverage.getData());
		return new ExternalAnalysisResultLineCoverage(merged);
	}

}
