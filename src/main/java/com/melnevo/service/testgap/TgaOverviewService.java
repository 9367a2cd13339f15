/*
 * Lists coverage sources for a target path between a baseline and an end commit: first the
 * project's own test partitions, then cross-annotation projects. processCrossAnnotationQuery
 * stores the request's options, commits, path and project index in instance fields before calling
 * the helpers, which read those fields, so the helpers depend on that order. For each source,
 * upload timestamp statistics are read from TestCoverageDeltaIndex through a path filter. Their
 * minimum and maximum become the first and last upload, and commit messages for those uploads are
 * looked up in the repository log of the end branch.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.CoverageSourceInfo;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;
import com.melnevo.service.testgap.query.CoverageSourceOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Returns a list of partitions and cross-annotation projects for the given target.
 */
@ASolmeRioService(id = "tga-overview", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns information about coverage sources (partitions and cross-annotation projects). Respects the path given in the target.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "List<CoverageSourceInfo>|String",
		description = "List of metadata about coverage sources. Returns a serialized error string if one of the referenced cross-annotation projects is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "end", required = true, description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true, description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "executionOnly", description = "If this parameter is given, the service disregards code changes and only assesses execution of methods."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.") })
public class TgaOverviewService extends CrossAnnotationServiceBase {

	// These fields hold per-request state filled in at the start of processCrossAnnotationQuery,
	// and every helper below reads them.
	private long baselineTimestamp;
	private CommitDescriptor endCommit;
	private String pathPrefix;
	private CoverageSourceOptions coverageSourceOptions;
	private ProjectIndex projectIndex;

	@Override
	public HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		coverageSourceOptions = CoverageSourceOptions.createFromHttpQuery(query);
		// Only the baseline's timestamp is needed. The end commit is kept whole because its branch
		// name drives history reads and log lookups.
		baselineTimestamp = TimeIntervalBasedServiceUtils
				.getBaselineCommit(query, () -> openCommitDescriptorIndex()).getTimestamp();
		endCommit = TimeIntervalBasedServiceUtils.getEndCommit(query,
				() -> openCommitDescriptorIndex());

		// The target serves either as a plain path prefix or as an architecture artifact path, as
		// decided in getPathFilter.
		pathPrefix = query.getTarget();

		// The project index is needed later to resolve which cross-annotation projects the options
		// refer to.
		projectIndex = openGlobalIndex(ProjectIndex.class, null);

		// Native partitions come first in the result, followed by one entry per cross-annotation
		// project.
		List<CoverageSourceInfo> resultList = new ArrayList<>();
		resultList.addAll(getNativeCoverageSources());
		resultList.addAll(getCrossAnnotatedCoverageSources());

		return serializeObjectToHttp(resultList, query);
	}

	private List<CoverageSourceInfo> getNativeCoverageSources() throws StorageException {
		// The index is read at the end commit's branch and timestamp, so the partition list
		// matches the state at that commit.
		MethodLastTestedIndex testInfoIndex = openProjectIndex(
				MethodLastTestedIndex.class,
				HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp()));
		List<String> partitions = coverageSourceOptions.getPartitions(testInfoIndex);
		// No history option is given here. The time window is passed to getTestSummaryStatistics
		// instead, together with the partitions and the path filter.
		TestCoverageDeltaIndex index = openProjectIndex(TestCoverageDeltaIndex.class, null);
		Predicate<String> pathFilter = getPathFilter();
		Map<String, LongSummaryStatistics> statisticsMap = index.getTestSummaryStatistics(baselineTimestamp,
				endCommit.getTimestamp(),
				partitions, pathFilter);
		List<CoverageSourceInfo> resultList = new ArrayList<>();
		for (String currentPartition : partitions) {
			LongSummaryStatistics currentSummaryStatistics = statisticsMap.get(currentPartition);
			resultList.add(createCoverageSourceInfo(currentSummaryStatistics, currentPartition, false));
		}
		return resultList;
	}

	private Predicate<String> getPathFilter() throws StorageException {
		Predicate<String> pathFilter;
		// For architecture paths, matching is exact membership in the source-path set computed at
		// the end commit. Otherwise it is a prefix test, so a prefix of "src/" matches
		// "src/a/B.java".
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix)) {
			HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(endCommit.getBranchName(),
					endCommit.getTimestamp());
			Set<String> architectureFreeSourcePaths = ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(
					pathPrefix,
					getProjectStorageSystem(), historyAccessOption);
			pathFilter = path -> architectureFreeSourcePaths.contains(path);
		} else {
			pathFilter = path -> path.startsWith(pathPrefix);
		}
		return pathFilter;
	}

	// TgaServiceUtils pairs each cross-annotation project name with its index. The name becomes
	// the source label, and the cross-annotation flag is set to true.
	private List<CoverageSourceInfo> getCrossAnnotatedCoverageSources() throws StorageException, ServiceException {
		Collection<String> crossAnnotationProjects = coverageSourceOptions.getCrossAnnotationProjects(projectIndex);
		PairList<String, TestCoverageDeltaIndex> crossAnnotationIndexes = TgaServiceUtils.getCrossAnnotationIndexes(
				crossAnnotationProjects, TestCoverageDeltaIndex.class, getServiceInfo());
		List<CoverageSourceInfo> resultList = new ArrayList<>();
		for (int i = 0; i < crossAnnotationIndexes.size(); ++i) {
			TestCoverageDeltaIndex index = crossAnnotationIndexes.getSecond(i);
			resultList.add(
					createCoverageSourceInfo(
							index.getTestSummaryStatistics(baselineTimestamp, endCommit.getTimestamp(), getPathFilter()),
							crossAnnotationIndexes.getFirst(i), true));
		}
		return resultList;
	}

	private CoverageSourceInfo createCoverageSourceInfo(LongSummaryStatistics currentSummaryStatistics,
														String currentPartition, boolean isCrossAnnotationProject) throws StorageException {
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// The earliest and latest upload timestamps in the window are used, or -1 for both when
		// there was no upload.
		Pair<Long, Long> minMaxValues = getMinAndMaxValuesFromStatistics(currentSummaryStatistics);
		long firstTimestamp = minMaxValues.getFirst();
		long lastTimestamp = minMaxValues.getSecond();
		String firstMessage = "";
		String lastMessage = "";
		// Log lookups run only when there is at least one upload. Otherwise both messages stay
		// empty strings alongside the -1 timestamps.
		if (currentSummaryStatistics.getCount() > 0) {
			// The log entry is looked up at the upload timestamp on the end branch. When there is
			// no entry there, the result is null, which determineCoverageMessage reports as an
			// upload to another branch.
			RepositoryLogEntry logEntryFirst = logIndex
					.getEntry(new CommitDescriptor(endCommit.getBranchName(), firstTimestamp));
			firstMessage = determineCoverageMessage(logEntryFirst, isCrossAnnotationProject);
			RepositoryLogEntry logEntryLast = logIndex
					.getEntry(new CommitDescriptor(endCommit.getBranchName(), lastTimestamp));
			lastMessage = determineCoverageMessage(logEntryLast, isCrossAnnotationProject);
		}
		return new CoverageSourceInfo(currentPartition, firstTimestamp, lastTimestamp, isCrossAnnotationProject,
				firstMessage, lastMessage);
	}

	// The cross-annotation flag takes precedence, so a log entry is ignored for cross-annotation
	// projects. A null entry is handled only for native partitions.
	private static String determineCoverageMessage(RepositoryLogEntry logEntry, boolean isCrossAnnotationProject) {
		if (isCrossAnnotationProject) {
			return "Upload for other project";
		} else if (logEntry == null) {
			return "Upload to other branch";
		} else {
			return logEntry.getMessage();
		}
	}

	private static Pair<Long, Long> getMinAndMaxValuesFromStatistics(LongSummaryStatistics statistics) {
		// An empty LongSummaryStatistics reports Long.MAX_VALUE as its min and Long.MIN_VALUE as
		// its max, so -1 is returned instead as the no-data marker.
		if (statistics.getCount() == 0) {
			return new Pair<>(-1L, -1L);
		}
		return new Pair<>(statistics.getMin(), statistics.getMax());
	}

}
