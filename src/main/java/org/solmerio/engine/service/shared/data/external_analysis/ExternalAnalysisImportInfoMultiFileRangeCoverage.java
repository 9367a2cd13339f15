/*
 * Wraps a MultiFileRangeCoverageInfo keyed by a test's uniform path and passes it unchanged into
 * an ExternalAnalysisResultMultiFileRangeCoverage.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link ExternalAnalysisImportInfo} for test coverage.
 */
public class ExternalAnalysisImportInfoMultiFileRangeCoverage extends ExternalAnalysisImportInfo<MultiFileRangeCoverageInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	private final MultiFileRangeCoverageInfo coverageProbeInfo;

	public ExternalAnalysisImportInfoMultiFileRangeCoverage(UniformPath testPath, MultiFileRangeCoverageInfo coverageProbeInfo) {
		// The superclass gets the string form of the test path, so a null testPath fails here with
		// a NullPointerException.
		super(testPath.toString());
		this.coverageProbeInfo = coverageProbeInfo;
	}

	@Override
	public MultiFileRangeCoverageInfo getData() {
		return coverageProbeInfo;
	}

	@Override
	public ExternalAnalysisResultMultiFileRangeCoverage createAnalysisResult() {
		// No adjusting step is defined in this class; the stored coverage goes to the result as
		// given.
		return new ExternalAnalysisResultMultiFileRangeCoverage(coverageProbeInfo);
	}
}
