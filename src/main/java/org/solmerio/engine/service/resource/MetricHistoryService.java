package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Service that allows access to the history of the metrics for a resource. */
@ASolmeRioService(id = "metric-history/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the metric history for a resource.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricTrendEntry>", description = "Returns the history of metric values for the resource given after the slash. "
		+ "The data is to be interpreted with respect to the metrics schema available via the metrics service. "
		+ "Note that the returned entries have the childMetrics attribute cleared to save transmission bandwidth.")
@ASolmeRioServiceParameterDocs({
		// Timestamps may also be given as commit strings, which are parsed and resolved against
		// the commit index.
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricHistoryService.START_PARAMETER_NAME, description = "The begin of the history range (in milliseconds since 1970). If not provided, begins with first available data."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET }, name = MetricHistoryService.END_PARAMETER_NAME, description = "The end of the history range (in milliseconds since 1970). If not provided, end with current date."),
		@ASolmeRioServiceParameterDoc(methods = {
				EHttpMethod.GET }, name = MetricHistoryService.LENGTH_PARAMETER_NAME, description = "The maximal number of milliseconds of history to return (backwards from the end). If the end timestamp is not defined, the end is fixed at the current date. Default is unlimited.") })
public class MetricHistoryService extends ResourceServiceBase {

	/** Name of GET parameter for the branch to use in the history vector */
	/* package */static final String BRANCH_PARAMETER = "branch";

	/** Name of GET parameter for the start timestamp in the history vector */
	/* package */static final String START_PARAMETER_NAME = "start";

	/** Name of GET parameter for the end timestamp in the history vector */
	/* package */static final String END_PARAMETER_NAME = "end";

	/** Name of GET parameter for the maximum number milliseconds in the history vector */
	/* package */static final String LENGTH_PARAMETER_NAME = "max-milliseconds";

	/** Beginning of history timestamp. */
	private static final long BEGINNING_OF_HISTORY = 0 + 1;

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {

		return getMetricHistory(query, uniformPath, getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
	}

	/**
	 * Returns the history of the given metric path given by the query.
	 */
	/* package */static List<MetricTrendEntry> getMetricHistory(HttpQuery query, String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			User currentUser) throws StorageException, BadRequestException {

		CommitDescriptor startCommit = getStartCommit(query, projectStorageSystem);

		long now = DateUtils.getNow().getTime();
		CommitDescriptor endCommit = getEndCommit(query, projectStorageSystem, now);

		// A length of zero or less, including the default -1, means no limit.
		long maxMilliseconds = query.getLongParameter(LENGTH_PARAMETER_NAME, -1);
		if (maxMilliseconds > 0) {
			// With a length given, the end is rebuilt from the raw end parameter plus one
			// millisecond, so a commit exactly at the end is included; a commit-string end is then
			// read as a number, and the default is now.
			endCommit = new CommitDescriptor(endCommit.getBranchName(),
					1 + query.getLongParameter(END_PARAMETER_NAME, now));
			// The start is clamped so it never drops below the beginning of history; for example
			// end 10000 with length 3000 gives start 7000, and length 20000 gives 1.
			startCommit = new CommitDescriptor(startCommit.getBranchName(),
					Math.max(BEGINNING_OF_HISTORY, endCommit.getTimestamp() - maxMilliseconds));
		}

		return calculateMetricHistoryResult(uniformPath, startCommit, endCommit, projectStorageSystem,
				globalStorageSystem, currentUser);
	}

	/**
	 * Calculates the metric history result for the passed {@code uniformPath}, {@code startCommit} and
	 * {@code endCommit}. This method also ensures that the result contains values for the boundaries of the given
	 * commit range.
	 *
	 **/
	static public List<MetricTrendEntry> calculateMetricHistoryResult(String uniformPath,
			CommitDescriptor startCommit, CommitDescriptor endCommit, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws BadRequestException, StorageException {

		// The path is converted to the uniform-path form needed to pick the trend index.
		List<TrendEntry<Object[]>> elementHistory = extractMetricHistory(
				UniformPathCompatibilityUtil.convert(uniformPath), startCommit, endCommit, projectStorageSystem,
				globalStorageSystem, currentUser);

		// request value for both boundaries of the trend
		addValueForBoundaries(uniformPath, startCommit, endCommit, elementHistory, projectStorageSystem);
		// Boundary entries are inserted by position, so sorting restores timestamp order before
		// conversion.
		Collections.sort(elementHistory);
		return createResult(elementHistory);
	}

	/** Returns the end commit of the trend for the given {@code query} and {@code projectStorageSystem}. */
	static public CommitDescriptor getEndCommit(HttpQuery query,
			SchemaAwareStorageSystem projectStorageSystem, long now) throws StorageException {
		return getCommitForParameters(query, projectStorageSystem, END_PARAMETER_NAME, BRANCH_PARAMETER, now);
	}

	/** Returns the start commit of the trend for the given {@code query} and {@code projectStorageSystem}. */
	static public CommitDescriptor getStartCommit(HttpQuery query,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		return getCommitForParameters(query, projectStorageSystem, START_PARAMETER_NAME, BRANCH_PARAMETER,
				BEGINNING_OF_HISTORY);
	}

	/** Returns a commit timestamp based on the request {@code query}. */
	private static CommitDescriptor getCommitForParameters(HttpQuery query,
			SchemaAwareStorageSystem projectStorageSystem, String commitParameterName, String branchParameter,
			long timestamp) throws StorageException {
		String commitString = query.getStringParameter(commitParameterName);
		if (commitString != null) {
			return UnresolvedCommitDescriptorUtils.parseAndResolveCommit(commitString,
					() -> projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null));
		}

		// Without a commit parameter, the branch parameter or the project's default branch is
		// paired with the supplied fallback timestamp.
		String branch = query.getStringParameter(branchParameter, getDefaultBranchName(projectStorageSystem));
		return new CommitDescriptor(branch, timestamp);
	}

	/**
	 * Creates a {@link MetricTrendEntry} for each element in the given {@code elementHistory}.
	 */
	private static List<MetricTrendEntry> createResult(List<TrendEntry<Object[]>> elementHistory) {
		List<MetricTrendEntry> serializableElementHistory = new ArrayList<>();
		for (TrendEntry<Object[]> entry : elementHistory) {
			long timestamp = entry.getTimestamp();
			Object[] value = entry.getValue();
			serializableElementHistory.add(new MetricTrendEntry(timestamp, value));
		}
		return serializableElementHistory;
	}

	/**
	 * Collects the history of the given {@code uniformPath} in the given range ({@code start} to {@code end}).
	 */
	private static List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException, BadRequestException {
		MetricTrendIndex trendIndex;
		// Non-code, test and issue paths each have their own trend source; all other paths use the
		// general metric trend.
		if (uniformPath.isNonCodePath()) {
			trendIndex = projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_TREND_INDEX_TYPE,
					"process-metric-trend", null);
		} else if (uniformPath.isTestExecutionPath()) {
			trendIndex = projectStorageSystem.openProjectIndex(
					TestExecutionIndexes.TEST_EXECUTION_METRICS_TREND_INDEX_TYPE, "test-execution-metric-trend", null);
		} else if (uniformPath.isIssuePath()) {
			// Issues are calculated on demand
			return IssueMetricQueryUtils.getIssueMetricHistory(uniformPath, start.getTimestamp(), end.getTimestamp(),
					projectStorageSystem, globalStorageSystem, currentUser);
		} else {
			trendIndex = projectStorageSystem.openProjectIndex(MetricTrendIndex.class, "metric-trend", null);
		}

		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);

		// Unlike the commits service, the search for the real end stops at the start timestamp
		// rather than at zero.
		CommitDescriptor realEnd = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(end, start.getTimestamp())
				.orElse(end);

		// Only first-parent commits from the real end back to the start are used, so merged side
		// branches add no points.
		List<CommitDescriptor> relevantCommits = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(realEnd,
				start.getTimestamp());

		return trendIndex.extractTrend(uniformPath.toString(), relevantCommits);
	}

	/**
	 * Checks if a value for the passed {@code start} and {@code end} boundaries of the trend exists, and if not,
	 * requests the metric value of the respective boundary commit.
	 */
	private static void addValueForBoundaries(String uniformPath, CommitDescriptor start, CommitDescriptor end,
			List<TrendEntry<Object[]>> elementHistory, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {

		// Issue metrics get no boundary values
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return;
		}

		// A start boundary is added only for an explicit start that has no entry at exactly that
		// time; the default start adds no point.
		if (start.getTimestamp() != BEGINNING_OF_HISTORY && (elementHistory.isEmpty() || elementHistory
				.get(0).getTimestamp() != start.getTimestamp())) {
			addTrendEntry(uniformPath, start, elementHistory, 0, projectStorageSystem);
		}

		// An empty history still tries both boundaries, so a range without changes may yield a
		// flat trend from stored values.
		if (elementHistory.isEmpty() || CollectionUtils.getLast(elementHistory).getTimestamp() != end.getTimestamp()) {
			CommitDescriptor endDescriptor = end;
			// Reading values at a future timestamp is avoided by capping at the current time; note
			// that the end boundary still compares against the uncapped end.
			if (end.getTimestamp() > System.currentTimeMillis()) {
				// The end timestamp is in the future, so the current time is used instead
				endDescriptor = new CommitDescriptor(end.getBranchName(), DateUtils.getNow().getTime());
			}
			addTrendEntry(uniformPath, endDescriptor, elementHistory, elementHistory.size(), projectStorageSystem);

		}
	}

	/** Adds a {@link TrendEntry} for the passed {@code commit} to the {@code elementHistory}. */
	private static void addTrendEntry(String uniformPath, CommitDescriptor commit,
			List<TrendEntry<Object[]>> elementHistory, int insertionPos, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		MetricDirectoryEntry startEntry = getMetricEntry(uniformPath, commit, projectStorageSystem);
		// Elements absent at that commit get no boundary point, so the trend may lack one or both
		// boundaries.
		if (startEntry == null) {
			// No metric entry exists for the element at this commit
			return;
		}

		Object[] values = startEntry.getValues();
		TrendIndexBase.TrendEntry<Object[]> trendEntry = new TrendIndexBase.TrendEntry<>(commit.getTimestamp(),
				values);
		elementHistory.add(insertionPos, trendEntry);
	}

	/** Returns the {@link MetricDirectoryEntry} for the given {@code uniformPath} and {@code commit}. */
	private static MetricDirectoryEntry getMetricEntry(String uniformPath, CommitDescriptor commit,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// Reads the metric directory as it was on the commit's branch at its timestamp.
		HistoryAccessOption historyOption = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		MetricDirectoryIndex index = openMetricDirectoryIndex(uniformPath, projectStorageSystem, historyOption);
		return index.getValue(uniformPath);
	}

}
