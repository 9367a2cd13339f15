/*
 * Computes line coverage for one file by merging the per-partition entries of the line coverage
 * index. The merged data is corrected against the file's token entities and can be remapped onto a
 * pretty-printed layout. processQuery strips the architecture prefix, rejects recursive queries,
 * and answers process and test execution artifacts with an empty info; loadCoverage drives the
 * rest. loadAndMergeCoverageData skips method-accurate entries unless they were requested, and
 * stamps the result with the oldest last-update time among partitions holding data for the path.
 * The response is null whenever the content index has no entry for the path.
 */
package com.melnevo.service.resource;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestArtifactUtils;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns the line coverage data for an element. This may return null if no line 
 * coverage is available.
 */
@ASolmeRioService(
		id = LineCoverageService.SERVICE_NAME,
		scopes = { ESolmeRioServiceScope.PROJECT },
		type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the line coverage data for an element. "
		+ "This may return null if no line coverage is available.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "LineCoverageInfo",
		description = "Returns the line coverage data for an element.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(
				methods = EHttpMethod.GET,
				name = "pretty",
				required = false,
				description = "If this is true, the coverage is adjusted to match a pretty "
						+ "printed version of the code."
		),
		@ASolmeRioServiceParameterDoc(
				methods = EHttpMethod.GET,
				name = LineCoverageService.INCLUDE_METHOD_COVERAGE_PARAMETER_NAME,
				required = false,
				description = "If this is true, the coverage will include method-accurate coverage. Defaults to false" 
		)
})
public class LineCoverageService extends ResourceServiceBase {

	/** The SERVICE id */
	public static final String SERVICE_NAME = "test-coverage";

	/** The parameter to decide whether to include coverage on method level or not.*/
	public static final String INCLUDE_METHOD_COVERAGE_PARAMETER_NAME = "include-method-coverage";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {
		// Every later lookup uses the path without the architecture prefix: the artifact checks,
		// the coverage index and the content index.
		String uniformPathWithoutArchitecture = ArchitectureMetricsUtils
				.removeArchitecturePathPrefix(uniformPath);

		if (recursive) {
			throw new ServiceNotFoundException("Recursive not supported!");
		}

		// we don't compute coverage for these items, so we just return an empty coverage info here.
		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPathWithoutArchitecture)
				|| TestArtifactUtils.isTestExecutionArtifact(uniformPathWithoutArchitecture)) {
			// This is returned before any index is opened, so these artifacts get neither a
			// timestamp nor a correction.
			return new LineCoverageInfo(false);
		}

		return loadCoverage(query, uniformPathWithoutArchitecture, historyAccessOption);
	}

	private LineCoverageInfo loadCoverage(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, ServiceException {
		// This flag is passed down to decide whether method-accurate entries take part in the
		// merge.
		boolean includeMethodAccurateCoverage = query
				.getBooleanParameter(INCLUDE_METHOD_COVERAGE_PARAMETER_NAME);
		LineCoverageInfo result = loadAndMergeCoverageData(uniformPath, historyAccessOption,
				includeMethodAccurateCoverage);

		// This is recorded before result is replaced, so correctLineCoverage can tell real data
		// from the placeholder with timestamp -1.
		boolean lineCoverageInfoPresent = result != null;
		if (!lineCoverageInfoPresent) {
			// initialize empty line coverage info if no coverage data was found, so it can still be corrected
			result = new LineCoverageInfo(-1L, false);
		}

		// correct the line coverage data based on the entities of the element
		TokenElementIndex contentIndex = openContentIndex(uniformPath, historyAccessOption);
		TokenElementInfo elementInfo = contentIndex.getValue(uniformPath);
		// This check comes after coverage is loaded, so even when partitions had data, a missing
		// content entry makes the whole response null.
		if (elementInfo == null) {
			// no coverage available
			return null;
		}

		// The correction uses the element's shallow entities without preprocessor tokens, and it
		// runs before the pretty-print remapping below.
		CoverageMetricSynchronizerBase.correctLineCoverage(elementInfo, result,
				elementInfo.getShallowEntitiesWithoutPreprocessorTokens(), lineCoverageInfoPresent);

		boolean pretty = query.getBooleanParameter("pretty");
		if (pretty) {
			// In this branch the caller gets the info returned by adjustCoverageInfo, remapped
			// through the pretty-printing adjuster, instead of the corrected result directly.
			LocationAdjuster adjuster = TokenElementService.getPrettyPrintingAdjuster(UniformPath.parse(uniformPath), historyAccessOption,
					getProjectStorageSystem());

			return TestCoverageUtils.adjustCoverageInfo(result, adjuster,
					"Adjust coverage information for pretty printed version of file \"" + uniformPath + "\".");
		}

		return result;
	}

	private LineCoverageInfo loadAndMergeCoverageData(String uniformPath, HistoryAccessOption historyAccessOption,
			boolean includeMethodAccurateCoverage) throws StorageException {
		LineCoverageIndex coverageIndex = openProjectIndex(LineCoverageIndex.class,
				historyAccessOption);
		// The same partitions list is passed to getAllCoverageForFile, and the loop below assumes
		// the result lines up with it index by index, with null for partitions that have nothing
		// for the path.
		List<String> partitions = coverageIndex.getPartitions();
		List<LineCoverageInfo> coverageInfos = coverageIndex.getAllCoverageForFile(partitions, uniformPath);
		List<String> partitionsWithCoverage = new ArrayList<>();
		for (int i = 0; i < partitions.size(); i++) {
			if (coverageInfos.get(i) != null) {
				partitionsWithCoverage.add(partitions.get(i));
			}
		}

		// Null here makes loadCoverage fall back to its -1 placeholder.
		if (partitionsWithCoverage.isEmpty()) {
			return null;
		}

		// Only partitions holding coverage for this path count toward the timestamp; for example,
		// partitions updated at 500 and 300 give 300. A partition whose only entry is
		// method-accurate still counts here, even if that entry is skipped below.
		long timestamp = getOldestTimestamp(partitionsWithCoverage, historyAccessOption);

		LineCoverageInfo result = new LineCoverageInfo(timestamp, false);

		for (LineCoverageInfo coverageInfo : coverageInfos) {
			if (coverageInfo == null) {
				continue;
			}
			// With the flag false, a method-accurate entry is skipped. Each included entry's lines
			// are added into the single merged info.
			if (shouldBeIncluded(coverageInfo, includeMethodAccurateCoverage)) {
				result.addAll(coverageInfo);
				// OR-ing keeps the merged flag set once any included entry was method-accurate.
				result.setMethodAccurate(result.isMethodAccurate() || coverageInfo.isMethodAccurate());
			}
		}
		return result;
	}

	private static boolean shouldBeIncluded(LineCoverageInfo coverageInfo, boolean includeMethodAccurateCoverage) {
		// Entries that are not method-accurate are always included; method-accurate ones only when
		// the request asked for them.
		return !coverageInfo.isMethodAccurate() || includeMethodAccurateCoverage;
	}

	private long getOldestTimestamp(List<String> partitions, HistoryAccessOption historyAccessOption)
			throws StorageException {
		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);
		// Null values are filtered out before taking the minimum; for example, [null, 400, 250]
		// gives 250. If no value remains, Long.MAX_VALUE becomes the timestamp.
		return partitionLastUpdateIndex.getValues(partitions).stream().filter(Objects::nonNull).mapToLong(x -> x).min()
				.orElse(Long.MAX_VALUE);
	}
}
