/*
 * Builds the line coverage for one file by merging the per-partition entries of the line coverage
 * index at the requested commit, correcting the result against the file's token element data and
 * optionally mapping it onto a pretty-printed layout. getTestCoverage normalises and filters the
 * path, then loadCoverage calls loadAndMergeCoverageData, which uses shouldBeIncluded and
 * getOldestTimestamp; loadCoverage then corrects and adjusts the merged result. The merge, the
 * timestamp lookup and the correction all read indexes at the same history option, so coverage and
 * file content refer to one point in history.
 */
package com.melnevo.service.resource;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service returning {@link LineCoverageInfo} instances for various requested elements.
 */
@Path("api/projects/{project}/test-coverage/{uniformPath: .*}")
@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
public class TestCoverageService extends ApiBase {

	/**
	 * Name of the query parameter used for including method-accurate coverage
	 */
	public static final String INCLUDE_METHOD_COVERAGE_PARAMETER_NAME = "include-method-coverage";

	/**
	 * Returns the test coverage for a single file
	 */
	@GET
	@Operation(summary = "Returns test coverage", description = "Returns the line coverage data for an element. This may return no content if no" +
			" line coverage is available.", tags = "Test Coverage")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public LineCoverageInfo getTestCoverage(@PathParam("uniformPath") UniformPath uniformPath,
											@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in " +
													"milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the " +
													"name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
											@QueryParam("pretty") @Parameter(description = "If this is true, the coverage is adjusted to match a pretty " +
													"printed version of the code.") boolean pretty,
											@QueryParam(INCLUDE_METHOD_COVERAGE_PARAMETER_NAME) @Parameter(description = "If this is true, the coverage" +
													" will include method-accurate coverage. Defaults to false") boolean includeMethodAccurateCoverage)
			throws StorageException {

		// The architecture prefix is stripped first, so the non-code and test checks below and
		// every index lookup see the plain file path.
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);

		// exclude all test and non-code elements
		if (uniformPath.isNonCodePath() || uniformPath.isTestExecutionPath()) {
			// Such paths get an empty result object instead of null, returned before the history
			// option is determined or any index is opened here.
			return new LineCoverageInfo(false);
		}

		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		return loadCoverage(uniformPath, historyAccessOption, includeMethodAccurateCoverage, pretty);
	}

	private LineCoverageInfo loadCoverage(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
										  boolean includeMethodAccurateCoverage, boolean pretty) throws StorageException {
		LineCoverageInfo result = loadAndMergeCoverageData(uniformPath, historyAccessOption,
				includeMethodAccurateCoverage);

		// if there is no coverage, we create a dummy line coverage info, so we can apply correctLineCoverage using
		// only the uncoverable lines
		boolean lineCoverageInfoPresent = true;
		// The dummy carries timestamp -1 and still lets the correction step mark uncoverable lines
		// from the file's tokens. The false flag passed below tells the correction that no real
		// coverage was found.
		if (result == null) {
			lineCoverageInfoPresent = false;
			result = new LineCoverageInfo(-1L, false);
		}

		TokenElementIndex contentIndex = IndexUtils.openTokenElementIndex(getProjectStorageSystem(),
				historyAccessOption);
		TokenElementInfo elementInfo = contentIndex.getValue(uniformPath);
		// Without token data for the path, null is returned even when merged coverage exists,
		// because the correction needs the element.
		if (elementInfo == null) {
			return null;
		}
		CoverageMetricSynchronizerBase.correctLineCoverage(elementInfo, result,
				elementInfo.getShallowEntitiesWithoutPreprocessorTokens(), lineCoverageInfoPresent);
		if (pretty) {
			try {
				LocationAdjuster adjuster = TokenElementService.getPrettyPrintingAdjuster(uniformPath,
						historyAccessOption, getProjectStorageSystem());
				return TestCoverageUtils.adjustCoverageInfo(result, adjuster, getLogger(),
						"Adjust coverage information for pretty printed version of file \"" + uniformPath + "\".");
			} catch (@SuppressWarnings("unused") ServiceException e) {
				// A failure to build the pretty-printing adjuster becomes a JAX-RS internal server
				// error rather than a checked service exception.
				throw new InternalServerErrorException(e);
			}
		}
		return result;
	}

	/**
	 * Returns merged coverage information for all partitions in the given file. If there is no entry in any of the
	 * partitions, this returns null.
	 */
	private LineCoverageInfo loadAndMergeCoverageData(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
													  boolean includeMethodAccurateCoverage) throws StorageException {
		LineCoverageIndex coverageIndex = openProjectIndex(LineCoverageIndex.class, historyAccessOption);

		List<String> partitions = coverageIndex.getPartitions();
		// The returned list is read in step with partitions by index below, so entry i must belong
		// to partition i, and missing coverage shows up as null.
		List<LineCoverageInfo> coverageInfos = coverageIndex.getAllCoverageForFile(partitions, uniformPath.toString());

		// Find all partitions containing coverage.
		List<String> partitionsWithCoverage = new ArrayList<>();
		for (int i = 0; i < partitions.size(); i++) {
			if (coverageInfos.get(i) != null) {
				partitionsWithCoverage.add(partitions.get(i));
			}
		}

		// This null is what loadCoverage treats as no coverage at all.
		if (partitionsWithCoverage.isEmpty()) {
			return null;
		}

		// Create a new line coverage info with the minimum last update timestamp.
		long timestamp = getOldestTimestamp(partitionsWithCoverage, historyAccessOption);
		// Start with an empty object as the initial merge object and add all other line coverage infos to this.
		LineCoverageInfo result = new LineCoverageInfo(timestamp, false);
		// The timestamp was taken over every partition with an entry, including method-accurate
		// ones skipped here. If all entries are skipped, an empty object with that timestamp is
		// returned rather than null.
		for (LineCoverageInfo coverageInfo : coverageInfos) {
			if (coverageInfo != null && shouldBeIncluded(coverageInfo, includeMethodAccurateCoverage)) {
				result.addAll(coverageInfo);
				// The merged result is method-accurate as soon as any included entry is, and once
				// true it stays true.
				result.setMethodAccurate(result.isMethodAccurate() || coverageInfo.isMethodAccurate());
			}
		}

		return result;

	}

	private static boolean shouldBeIncluded(LineCoverageInfo coverageInfo, boolean includeMethodAccurateCoverage) {
		// Entries that are not method-accurate are always merged; method-accurate ones are merged
		// only when the caller asked for them.
		return !coverageInfo.isMethodAccurate() || includeMethodAccurateCoverage;
	}

	/** Returns the oldest timestamp from the given partitions. */
	private long getOldestTimestamp(List<String> partitions, HistoryAccessOption historyAccessOption)
			throws StorageException {
		ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class,
				historyAccessOption);
		// Partitions without a recorded update are ignored: for values 1000, null and 800 the
		// result is 800, and if no partition has a value the result is Long.MAX_VALUE.
		return partitionLastUpdateIndex.getValues(partitions).stream().filter(Objects::nonNull)
				.mapToLong(x -> x).min().orElse(Long.MAX_VALUE);
	}
}
