/*
 * Serves a Test Gap trend by walking the first-parent commit line from the baseline to the end
 * timestamp in ascending order. It seeds a state cache with a full assessment at the baseline,
 * then applies each commit as a delta. Coverage uploads mark newly covered methods, while code
 * commits reassess the touched files. After the baseline and after each commit, it records the
 * per-state method counts as a trend entry. processCrossAnnotationQuery sets the fields that the
 * private methods read, so it has to run before them, and the cache accumulates across the whole
 * walk.
 */
package com.melnevo.service.testgap.trend;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.query.ITgaRequest;
import com.melnevo.service.testgap.query.TgaFileListRequest;
import com.melnevo.service.testgap.query.TgaPathRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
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
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Calculates Test Gap Trends.
 * <p>
 * Multiple parent commits from merges are ignored; only the first parent line is followed.
 */
@ASolmeRioService(id = "tga-trend", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Calculates Test Gap trends. Does not support issue requests.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricTrendEntry>|String", description = "Test Gap trend entries. Returns a serialized error string if one of the referenced cross-annotation projects is not accessible for the requester")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "end", required = true, description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true, description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "executionOnly", description = "If this parameter is given, the service disregards code changes and only assesses execution of methods."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.") })
public class TgaTrendService extends CrossAnnotationServiceBase {

	// Set per query and used to look up the log entry of each commit in the history.
	private RepositoryLogIndex logIndex;
	// One cache shared with the architecture adjuster, which reads its known paths and evicts from
	// it.
	private final TgaTrendDataCache trendDataCache = new TgaTrendDataCache();
	// Built once the effective source path prefix is known, which may be replaced for architecture
	// requests.
	private TouchedFilesCalculator touchedFilesCalculator;
	/** {@link IArchitectureTgaTrendAdjuster} to use for this trend calculation. */
	private IArchitectureTgaTrendAdjuster architectureAdjuster = new NoOpArchitectureTgaTrendAdjuster();
	/**
	 * Captures relevant request parameters gathered from the incoming {@link #processCrossAnnotationQuery} request and
	 * allows generating all downstream {@link ITgaRequest}s.
	 */
	private TgaPathRequest rootRequest;

	@Override
	public HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
		NewlyCoveredMethodsIndex newlyCoveredMethodsIndex = openProjectIndex(NewlyCoveredMethodsIndex.class, null);

		ITgaRequest request = ITgaRequest.createFromHttpQuery(query, getServiceInfo());
		// Only path requests are handled, and any other request kind fails this checked cast.
		rootRequest = CCSMAssert.checkedCast(request, TgaPathRequest.class);

		String sourcePathPrefix = rootRequest.getPathPrefix();
		// For architecture requests the prefix names an architecture, so it is handed to the
		// adjuster, and the calculator gets an empty prefix, leaving path restriction to the
		// adjuster's mapping.
		if (rootRequest.isArchitecturePathRequest()) {
			handleArchitectureRequest(sourcePathPrefix);
			sourcePathPrefix = "";
		}

		// Partitions come from the request, so newly covered methods are looked up only for the
		// requested coverage partitions.
		touchedFilesCalculator = new TouchedFilesCalculator(newlyCoveredMethodsIndex, logFileIndex,
				request.getPartitions(), sourcePathPrefix);

		return serializeObjectToHttp(gatherAllRelevantCommitsAndBuildTrend(query), query);
	}

	/** Builds an {@link IArchitectureTgaTrendAdjuster} for architecture trends. */
	private void handleArchitectureRequest(String sourcePathPrefix) throws StorageException {
		// The architecture mapping is read at the branch and timestamp of the requested commit, so
		// the architecture as it stands at the end of the trend is applied to every commit.
		CommitDescriptor indexAccessCommit = rootRequest.getIndexAccessCommit();
		HistoryAccessOption readAccess = HistoryAccessOption
				.readTimestamp(indexAccessCommit.getBranchName(), indexAccessCommit.getTimestamp());
		MetricsToArchitectureMetricsMappingIndex architectureMappingIndex = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, readAccess);

		architectureAdjuster = new ArchitectureTgaTrendAdjuster(sourcePathPrefix, getLogger(), architectureMappingIndex,
				trendDataCache);
	}

	/**
	 * Calculates relevant commit deltas on the current branch between {@code baseline} and {@code endTimestamp} and
	 * builds the Test Gap trend from them.
	 */
	private List<MetricTrendEntry> gatherAllRelevantCommitsAndBuildTrend(HttpQuery query)
			throws StorageException, ServiceException {
		long endTimestamp = rootRequest.getIndexAccessCommit().getTimestamp();
		String branchName = rootRequest.getIndexAccessCommit().getBranchName();
		// For a head request the current time is used as the end, so commits up to now are
		// included and the final entry is stamped now.
		if (rootRequest.getIndexAccessCommit().isHeadCommit()) {
			endTimestamp = DateUtils.getNow().getTime();
		}

		PairList<CommitDescriptor, Boolean> commitsWithIsExternalCommitInfo = getCommitsOnBranchWithExternalInfo(
				rootRequest.getBaselineTimestamp(), endTimestamp, branchName);

		return buildTrend(query, commitsWithIsExternalCommitInfo, endTimestamp);
	}

	/**
	 * Returns commits between {@code baselineTimestamp} and {@code endTimestamp} on branch with {@code branchName},
	 * with the information if the commit is a "external analysis" and therefore marks a new coverage state or a code
	 * change.
	 * <p>
	 * The history starts at the first commit at or before {@code endTimestamp}. Multiple parent commits are ignored,
	 * so only the first parent line is used.
	 */
	private PairList<CommitDescriptor, Boolean> getCommitsOnBranchWithExternalInfo(long baselineTimestamp,
			long endTimestamp, String branchName) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();

		// The end timestamp need not hit a commit exactly, so the latest actual commit at or
		// before it is taken. With none, the empty list makes buildTrend emit only a baseline and
		// an end entry.
		Optional<CommitDescriptor> firstCommitResult = commitDescriptorIndex
				.getFirstActualCommitBeforeOrAt(new CommitDescriptor(branchName, endTimestamp), 0);
		if (firstCommitResult.isEmpty()) {
			return PairList.emptyPairList();
		}

		// The first-parent history runs back from the end commit to the baseline newest first, and
		// it is reversed into the ascending order that buildTrend relies on.
		List<CommitDescriptor> history = commitDescriptorIndex
				.getCommitHistoryWithFirstParentCommits(firstCommitResult.get(), baselineTimestamp);
		history = CollectionUtils.reverse(history);

		List<RepositoryLogEntry> logEntries = logIndex.getEntries(history);
		List<RepositoryLogEntry> sanitizedLogEntries = new ArrayList<>();
		// Log entries line up with history by index, which is why history.get(i) names the missing
		// commit. A commit without an entry is logged and dropped, so it adds no trend point.
		for (int i = 0; i < logEntries.size(); i++) {
			if (logEntries.get(i) != null) {
				sanitizedLogEntries.add(logEntries.get(i));
			} else {
				getLogger().error("Did not find log entry for commit: " + history.get(i));
			}
		}

		// A repository identifier of "external analysis" marks a coverage upload, and the flag
		// routes the commit to the coverage branch of updateCacheWithCommitDelta.
		return sanitizedLogEntries.stream()
				.map(logEntry -> new Pair<>(logEntry.getCommit(),
						logEntry.getRepositoryIdentifier().equals("external analysis")))
				.collect(PairList.toPairList());
	}

	/**
	 * Builds the test gap trend from commits with ascending timestamps {@code commitsWithIsExternalCommitInfo}. The
	 * starting point is the test gap at {@link TgaTrendService#rootRequest}.getBaselineTimestamp().
	 */
	private List<MetricTrendEntry> buildTrend(HttpQuery query,
			PairList<CommitDescriptor, Boolean> commitsWithIsExternalCommitInfo, long endTimestamp)
			throws StorageException, ServiceException {

		String branchName = rootRequest.getIndexAccessCommit().getBranchName();
		// When there are commits, the baseline is read on the branch of the oldest commit in the
		// walk rather than the requested branch.
		if (!commitsWithIsExternalCommitInfo.isEmpty()) {
			branchName = commitsWithIsExternalCommitInfo.getFirst(0).getBranchName();
		}
		CommitDescriptor baselineCommit = new CommitDescriptor(branchName, rootRequest.getBaselineTimestamp());

		TgaPathRequest baselineRequest = TgaPathRequest.createFromHttpQuery(baselineCommit, query, getServiceInfo());
		// A full assessment at the baseline seeds the cache, and every later step only replaces
		// the deltas on top of it.
		AssessedTgaData baselineData = baselineRequest.fetchAndAssessData();

		trendDataCache.addData(baselineData);

		List<MetricTrendEntry> trend = new ArrayList<>();
		// The first entry is stamped at the baseline timestamp and reflects the seeded cache
		// before any commit is applied.
		addTrendEntry(trend, rootRequest.getBaselineTimestamp());

		for (Pair<CommitDescriptor, Boolean> commitAndIsExternalCommitInfo : commitsWithIsExternalCommitInfo) {
			// Each commit is applied before its entry is added, so the entry shows the state after
			// that commit.
			updateCacheWithCommitDelta(commitAndIsExternalCommitInfo, query);

			addTrendEntry(trend, commitAndIsExternalCommitInfo.getFirst().getTimestamp());
		}

		// Add a final entry for endTimestamp, unless the last commit already lies at endTimestamp
		if (commitsWithIsExternalCommitInfo.isEmpty()
				|| commitsWithIsExternalCommitInfo.getFirst(commitsWithIsExternalCommitInfo.size() - 1)
						.getTimestamp() < endTimestamp) {
			// For example, if the last commit is at 100 and the end is 150, an extra entry at 150
			// is added, but if the last commit is at 150, none is added.
			addTrendEntry(trend, endTimestamp);
		}

		return trend;
	}

	/**
	 * Adds a new entry to the trend with the test gap metrics based on the test gap trend cache at time.
	 */
	private void addTrendEntry(List<MetricTrendEntry> trend, long timestamp) {
		// Execution-only takes precedence over churn when both are set, and the chosen list fixes
		// the order of the values in each entry.
		List<ETestGapState> allStates = ETestGapState.TEST_GAP_TREE_MAP_STATES;
		if (rootRequest.isExecutionOnly()) {
			allStates = ETestGapState.EXECUTION_TREE_MAP_STATES;
		} else if (rootRequest.isChurn()) {
			allStates = ETestGapState.CHURN_TEST_GAP_TREE_MAP_STATES;
		}

		// The counter keeps changing as later commits are applied, so its values are read into a
		// new array for each entry.
		CounterSet<ETestGapState> states = trendDataCache.countStates();
		Object[] values = new Object[allStates.size()];
		for (int i = 0; i < allStates.size(); i++) {
			values[i] = states.getValue(allStates.get(i));
		}

		trend.add(new MetricTrendEntry(timestamp, values));
	}

	/**
	 * Updates the internal Test Gap trend cache with Test Gap data from the commit or test execution pointed to by
	 * {@code commitWithExternalCommitInfo}.
	 */
	private void updateCacheWithCommitDelta(Pair<CommitDescriptor, Boolean> commitWithExternalCommitInfo,
			HttpQuery query) throws StorageException, ServiceException {

		// Stays empty for coverage commits, so only paths the adjuster adds are reassessed there.
		List<String> filesThatNeedToBeRecalculated = CollectionUtils.emptyList();
		if (commitWithExternalCommitInfo.getSecond()) {
			Set<MethodLocation> newlyCoveredMethods = touchedFilesCalculator
					.calculateNewlyCoveredMethodsForCoverageCommit(commitWithExternalCommitInfo.getFirst());
			// Drops methods outside the architecture, and for plain path trends the no-op adjuster
			// returns the set unchanged.
			newlyCoveredMethods = architectureAdjuster.filterTouchedMethodsThatNeedNoUpdate(newlyCoveredMethods);

			// methodsHaveBeenCovered keeps methods already cached as unchanged, tested churn or
			// executed, so only other states move to this covered state.
			ETestGapState coveredState = ETestGapState.TESTED_CHURN;
			if (rootRequest.isExecutionOnly()) {
				coveredState = ETestGapState.EXECUTED;
			}

			trendDataCache.methodsHaveBeenCovered(newlyCoveredMethods, coveredState);
		} else {
			// A code commit reassesses every file it touched under the source path prefix.
			filesThatNeedToBeRecalculated = touchedFilesCalculator
					.calculateTouchedFilesForCodeCommit(commitWithExternalCommitInfo.getFirst());
		}

		// Keeps only mapped touched files and adds mapped paths not yet cached, and both steps run
		// for coverage commits too.
		filesThatNeedToBeRecalculated = architectureAdjuster.adjustFilesThatNeedToBeRecalculated(filesThatNeedToBeRecalculated);
		// Evicts cached paths outside the architecture mapping so the following counts no longer
		// include them.
		architectureAdjuster.invalidateFilesRemovedFromTheArchitecture();

		// The file-list request assesses only the listed files at this commit instead of the whole
		// project.
		ITgaRequest request = TgaFileListRequest.createFromHttpQuery(filesThatNeedToBeRecalculated,
				commitWithExternalCommitInfo.getFirst(), query, getServiceInfo());
		AssessedTgaData assessedData = request.createAssessor().assess(request.fetchUnassessedData());

		// Invalidation runs before adding because addData only overwrites methods still present,
		// and without it the methods removed from a file would stay counted.
		trendDataCache.invalidateFiles(filesThatNeedToBeRecalculated);
		trendDataCache.addData(assessedData);
	}

	// Allows trend responses to be cached for at most five seconds, whatever the query.
	public int getMaxCacheSeconds(HttpQuery query) {
		return 5;
	}
}
