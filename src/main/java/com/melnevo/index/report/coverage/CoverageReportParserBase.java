/*
 * Turns coverage reports into import infos. resetState creates a fresh retriever through the
 * overridable createCoverageInfoRetriever. Each parseReport call hands the report text to the
 * subclass's parseCoverageReport, which fills that same retriever. convertToImportInfos then
 * resolves the collected report paths to Melnevo paths and emits line, probe and testwise coverage
 * infos in that order. Coverage from several reports accumulates until the next resetState, which
 * has to run before the first parseReport because the retriever field is only assigned there.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestDetails;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for coverage reports parsers.
 */
public abstract class CoverageReportParserBase extends ReportParserBase {

	/** Retrieves coverage data as long as files are parsed */
	private CoverageInfoRetriever coverageInfoRetriever;

	@Override
	protected void resetState() {
		// Replacing the retriever discards everything gathered by earlier parses, so coverage from
		// a previous run is not carried over.
		coverageInfoRetriever = createCoverageInfoRetriever();
	}

	/**
	 * Override to return a subclass of {@link CoverageInfoRetriever}. Otherwise a vanilla CoverageInfoRetriever will
	 * be returned.
	 */
	protected CoverageInfoRetriever createCoverageInfoRetriever() {
		return new CoverageInfoRetriever();
	}

	@Override
	public final void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		// The report path is not used; each report is merged into the one retriever that
		// convertToImportInfos later reads.
		parseCoverageReport(report, coverageInfoRetriever);
	}

	@Override
	public ExternalAnalysisImportInfos getInfos() throws ReportParserException {
		ExternalAnalysisImportInfos infos = super.getInfos();

		// Only a warning: the infos are still returned, so an unrecognised format yields an empty
		// import rather than an error.
		if (coverageInfoRetriever.getAllPaths().isEmpty()) {
			getLogger().warn(getClass().getSimpleName() + ": No coverage data found. Please check report format.");
		}

		return infos;
	}

	/** Parses the coverage report and fills the {@link #coverageInfoRetriever}. */
	protected abstract void parseCoverageReport(String report, CoverageInfoRetriever retriever)
			throws ReportParserException;

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// Keys are Melnevo paths and values the report path chosen for each; report paths that do
		// not resolve are left out, so their coverage is not imported.
		Map<String, String> pathInMelnevoToPathInReport = getPathMapping(coverageInfoRetriever.getAllPaths());
		Set<String> nonExistentPaths = new HashSet<>();
		List<ExternalAnalysisImportInfo<?>> importInfos = createLineCoverageImportInfos(
				coverageInfoRetriever.getAllLineCoverage(), pathInMelnevoToPathInReport, nonExistentPaths);
		// Pruning the mapping keeps the probe and testwise steps below from referring to files
		// without a token element; it must follow the line coverage pass, because that pass is
		// what finds those paths.
		pathInMelnevoToPathInReport.keySet().removeAll(nonExistentPaths);

		importInfos.addAll(createProbeCoverageImportInfos(coverageInfoRetriever.getAllProbeCoverage(),
				pathInMelnevoToPathInReport));
		importInfos.addAll(createTestwiseCoverageImportInfos(coverageInfoRetriever.getAllTestwiseCoverage(),
				pathInMelnevoToPathInReport));

		return new ExternalAnalysisImportInfos(importInfos);
	}

	private List<ExternalAnalysisImportInfo<?>> createLineCoverageImportInfos(
			Map<String, LineCoverageInfo> lineCoverageData, Map<String, String> pathInMelnevoToPathInReport,
			Set<String> nonExistentPaths) throws StorageException {
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		for (String pathInMelnevo : pathInMelnevoToPathInReport.keySet()) {
			// A null token element means the resolved path is not in the index; the path is
			// recorded so the caller can remove it from the mapping.
			TokenElementInfo tokenElement = tokenElementIndex.getValue(pathInMelnevo);
			if (tokenElement == null) {
				getLogger().warn("Ignored coverage for non-existent file: " + pathInMelnevo);
				nonExistentPaths.add(pathInMelnevo);
				continue;
			}
			String pathInReport = pathInMelnevoToPathInReport.get(pathInMelnevo);
			LineCoverageInfo lineCoverage = lineCoverageData.get(pathInReport);
			// Paths known only from probe or testwise data have no line coverage and produce
			// nothing here; otherwise the subclass hook may adjust the coverage before it is
			// wrapped.
			if (lineCoverage != null) {
				adjustCoverageToEntities(tokenElement, lineCoverage);
				importInfos.add(new ExternalAnalysisImportInfoLineCoverage(pathInMelnevo, lineCoverage));
			}
		}

		return importInfos;
	}

	private static List<ExternalAnalysisImportInfo<?>> createProbeCoverageImportInfos(
			Map<String, ProbeCoverageInfo> probeCoverageData, Map<String, String> pathInMelnevoToPathInReport) {
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		// No existence check is made here, because convertToImportInfos passes the mapping already
		// pruned of paths without a token element.
		for (Entry<String, String> paths : pathInMelnevoToPathInReport.entrySet()) {
			String pathInMelnevo = paths.getKey();
			String pathInReport = paths.getValue();
			ProbeCoverageInfo probeCoverage = probeCoverageData.get(pathInReport);
			if (probeCoverage != null) {
				importInfos.add(new ExternalAnalysisImportInfoProbeCoverage(pathInMelnevo, probeCoverage));
			}
		}
		return importInfos;
	}

	private static List<ExternalAnalysisImportInfo<?>> createTestwiseCoverageImportInfos(
			Map<String, TestInfoContainer> testwiseCoverageData, Map<String, String> pathInMelnevoToPathInReport) {
		// Rewrites report paths to Melnevo paths inside each test's coverage in place, so the
		// multi-file coverage added below carries Melnevo paths; paths absent from the mapping are
		// not rewritten.
		for (TestInfoContainer testInfoContainer : testwiseCoverageData.values()) {
			for (Entry<String, String> paths : pathInMelnevoToPathInReport.entrySet()) {
				String pathInMelnevo = paths.getKey();
				String pathInReport = paths.getValue();
				testInfoContainer.coverageInfo.changeFilePath(pathInReport, pathInMelnevo);
			}
		}

		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		for (Entry<String, TestInfoContainer> testwiseCoverageEntry : testwiseCoverageData.entrySet()) {

			// Each test yields a details entry, plus a coverage entry and an execution entry only
			// when the container has them, so one to three infos per test.
			UniformPath testUniformPath = TestUniformPathUtils.convertToUniformPath(testwiseCoverageEntry.getKey());
			TestInfoContainer testInfoContainer = testwiseCoverageEntry.getValue();

			importInfos.add(new ExternalAnalysisImportInfoTestDetails(testUniformPath, testInfoContainer
					.getTestDetails()));

			if (testInfoContainer.hasCoverage()) {
				importInfos.add(new ExternalAnalysisImportInfoMultiFileRangeCoverage(testUniformPath,
						testInfoContainer.coverageInfo));
			}
			if (testInfoContainer.hasTestExecution()) {
				importInfos.add(new ExternalAnalysisImportInfoTestExecution(testUniformPath, testInfoContainer
						.getTestExecution()));
			}
		}
		return importInfos;
	}

	/**
	 * Resolves paths used in report to the ones available in MelneVo.
	 */
	private Map<String, String> getPathMapping(Collection<String> reportPaths) throws StorageException {
		Map<String, String> pathInMelnevoToPathInReport = new HashMap<>();
		// Several report paths can resolve to the same Melnevo path; the first one seen is kept
		// unless isBetterPathMapping prefers a later one, so the result can depend on the order of
		// reportPaths.
		for (String reportPath : reportPaths) {
			Optional<String> pathInMelnevo = resolvePath(reportPath);
			if (!pathInMelnevo.isPresent()) {
				continue;
			}
			if (pathInMelnevoToPathInReport.containsKey(pathInMelnevo.get())) {

				String existingMappedPath = pathInMelnevoToPathInReport.get(pathInMelnevo.get());
				if (isBetterPathMapping(reportPath, pathInMelnevo.get(), existingMappedPath)) {
					pathInMelnevoToPathInReport.put(pathInMelnevo.get(), reportPath);
				}

			} else {
				pathInMelnevoToPathInReport.put(pathInMelnevo.get(), reportPath);
			}
		}
		return pathInMelnevoToPathInReport;
	}

	/**
	 * Returns <code>true</code> iff the new mapping from <code>lowerCasedReportPath</code> to
	 * <code>pathInMelnevo</code> is better than the old existing mapping <code>existingMappedPath</code> to
	 * <code>pathInMelnevo</code>. Checks if the common suffix of the new path with <code>pathInMelnevo</code> is
	 * longer than its common suffix with <code>existingMappedPath</code>. If both are the same, checks which has the
	 * shorter path to choose the mapping closest to the root folder.
	 */
	private static boolean isBetterPathMapping(String lowerCasedReportPath, String pathInMelnevo,
			String existingMappedPath) {
		// Example: new path x/a/foo.java, existing y/a/foo.java and Melnevo path a/foo.java give
		// an existing suffix of 11 (/a/foo.java) and a candidate suffix of 10, so the existing
		// mapping stays.
		int existingSuffixLength = StringUtils.longestCommonSuffix(lowerCasedReportPath,
				existingMappedPath.toLowerCase()).length();
		// Only the second argument of each comparison is lower-cased; the first is used as passed
		// in.
		int candidateSuffixLength = StringUtils.longestCommonSuffix(lowerCasedReportPath, pathInMelnevo.toLowerCase())
				.length();
		if (existingSuffixLength != candidateSuffixLength) {
			return candidateSuffixLength > existingSuffixLength;
		}
		// Tie example: new path b/foo.java against existing src/b/foo.java, with Melnevo path
		// b/foo.java, gives suffix lengths 10 and 10, and the shorter new path (10 < 14) wins.
		return lowerCasedReportPath.length() < existingMappedPath.length();
	}

	/**
	 * Adjusts the given line coverage based on the element. This is called after the path and thus element has been
	 * resolved and thus is overridable for other report parsers.
	 */
	protected void adjustCoverageToEntities(TokenElementInfo element, LineCoverageInfo coverage) {
		// default implementation does nothing. May be overridden by derived classes
	}

}
