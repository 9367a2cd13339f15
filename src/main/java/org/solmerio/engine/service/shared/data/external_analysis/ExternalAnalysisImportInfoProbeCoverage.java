/*
 * Holds probe based coverage for one uniform path and turns it into an
 * ExternalAnalysisResultProbeCoverage, either raw or adjusted through a LocationAdjuster. The
 * adjusted path works on a new ProbeCoverageInfo built from the stored one, so that step leaves
 * the import info's field unchanged and more results can be produced from it.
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
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * {@link ExternalAnalysisImportInfo} for probe based test coverage.
 */
public class ExternalAnalysisImportInfoProbeCoverage extends ExternalAnalysisImportInfo<ProbeCoverageInfo> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	private ProbeCoverageInfo coverageProbeInfo;

	public ExternalAnalysisImportInfoProbeCoverage(String uniformPath,
			ProbeCoverageInfo coverageProbeInfo) {
		super(uniformPath);
		this.coverageProbeInfo = coverageProbeInfo;
	}

	@Override
	public ProbeCoverageInfo getData() {
		return coverageProbeInfo;
	}

	@Override
	public ExternalAnalysisResultProbeCoverage createAnalysisResult() {
		// The raw result wraps the stored object directly, with no location adjustment.
		return new ExternalAnalysisResultProbeCoverage(coverageProbeInfo);
	}

	@Override
	public ExternalAnalysisResultProbeCoverage createAdjustedAnalysisResult(LocationAdjuster locationAdjuster,
			String uniformPath,
			CollectionUtils.FunctionWithException<List<DetachedFinding>, List<IndexFinding>,
					SolmeRioException> findingsAdjuster, Function<ExternalDependencyInfo, ExternalDependencyInfo> dependencyAdjuster,
			ILogger logger) {
		// Built from the stored coverage so that the adjustment below receives this object and not
		// the field.
		ProbeCoverageInfo probeCoverageCopy = new ProbeCoverageInfo(coverageProbeInfo);
		// Any return value is ignored; the adjusted state is read back from probeCoverageCopy, and
		// the path only appears in the log message.
		TestCoverageUtils.adjustProbeBasedCoverage(probeCoverageCopy, locationAdjuster, logger,
				"Adjust probe based coverage for file \"" + uniformPath + "\"");
		return new ExternalAnalysisResultProbeCoverage(probeCoverageCopy);
	}
}
