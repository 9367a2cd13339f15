/*
 * Holds line coverage for one uniform path and builds ExternalAnalysisResultLineCoverage from it.
 * adjustCoverage rewrites the stored coverage through TestCoverageUtils.adjustCoverageInfo.
 * createAdjustedAnalysisResult runs that same adjustment but puts its output only into the result.
 * Both result factories start from whatever the field holds at call time, so calling
 * adjustCoverage first changes what they see.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * {@link ExternalAnalysisImportInfo} for test line coverage.
 */
public class ExternalAnalysisImportInfoLineCoverage
		extends ExternalAnalysisImportInfo<LineCoverageInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * Not final because adjustCoverage replaces it with the adjusted coverage.
	 */
	private LineCoverageInfo lineCoverage;

	public ExternalAnalysisImportInfoLineCoverage(String uniformPath,
			LineCoverageInfo lineCoverage) {
		super(uniformPath);
		this.lineCoverage = lineCoverage;
	}

	/** Adjusts coverage locations using the given locationAdjuster. */
	public void adjustCoverage(LocationAdjuster locationAdjuster, String uniformPath, ILogger logger) {
		// The uniformPath argument only feeds the log message; what gets adjusted is fixed by the
		// stored coverage and the adjuster.
		lineCoverage = TestCoverageUtils.adjustCoverageInfo(lineCoverage, locationAdjuster,
				logger, "Performing coverage line adjustment in file \"" + uniformPath + "\"");
	}
	/** {@inheritDoc} */
	@Override
	public LineCoverageInfo getData() {
		return lineCoverage;
	}

	@Override
	public ExternalAnalysisResultLineCoverage createAnalysisResult() {
		// No location adjustment happens here; the result's constructor stores a copy made by
		// createStableCopy.
		return new ExternalAnalysisResultLineCoverage(lineCoverage);
	}

	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(LocationAdjuster locationAdjuster,
			String uniformPath,
			CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>,
					SolmeRioException> findingsAdjuster, Function<ExternalDependencyInfo, ExternalDependencyInfo> dependencyAdjuster,
			ILogger logger) {
		// The adjusted coverage goes only into the result, the field keeps its current value, and
		// the result's constructor again takes a stable copy.
		return new ExternalAnalysisResultLineCoverage(TestCoverageUtils.adjustCoverageInfo(lineCoverage,
				locationAdjuster, logger, "Adjust line based coverage for file \"" + uniformPath + "\""));
	}
}
