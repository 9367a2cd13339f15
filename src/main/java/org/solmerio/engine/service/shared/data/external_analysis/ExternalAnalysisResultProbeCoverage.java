package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/**
 * Holds the probe coverage as given; the field is not copied on construction.
 */
public class ExternalAnalysisResultProbeCoverage extends ExternalAnalysisResult<ProbeCoverageInfo> {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	private ProbeCoverageInfo coverageProbeInfo;

	/**
	 * Creates a external analysis result that holds the given {@link ProbeCoverageInfo}
	 */
	public ExternalAnalysisResultProbeCoverage(ProbeCoverageInfo coverageProbeInfo) {
		this.coverageProbeInfo = coverageProbeInfo;
	}

	@Override
	public ProbeCoverageInfo getData() {
		// Returns the same instance passed to the constructor.
		return coverageProbeInfo;
	}
}
