/*
 * Serves metric data for work items by spreading each request over several history views and
 * merging the results into one. Schema reads always go to the schema index at head, unbranched.
 * Directory lookups expand one history access option into several through a
 * WorkItemHistoryAccessOptionExpander, fetch an entry for each through the base class, and merge
 * them with MetricRetrievalStrategyUtils using the schema. Trend queries pair the given start and
 * end commits with the same timestamps on each requirement management connector branch. They then
 * collect trend values by timestamp and branch and merge them per timestamp, carrying each
 * branch's latest known value forward where it has no point of its own.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.melnevo.index.requirements_tracing.index.SpecItemIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * A strategy for the retrieval of metrics in the work item context.
 */
public class WorkItemMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	/** Names of default metric keys included by this retrieval strategy. */
	public static final Set<String> INCLUDED_DEFAULT_METRICS = Set.of(
			"Change Count",
			"Clones",
			"Last Change Date",
			MetricNames.FINDINGS_COUNT.getName(),
			MetricNames.FINDINGS_COUNT_YELLOW.getName(),
			MetricNames.FINDINGS_COUNT_RED.getName(),
			MetricNames.FINDINGS_COUNT_BY_CATEGORY.getName(),
			MetricNames.FINDINGS_COUNT_BY_CATEGORY_YELLOW.getName(),
			MetricNames.FINDINGS_COUNT_BY_CATEGORY_RED.getName(),
			MetricNames.COMPLETE_BLACKLIST_COUNT.getName(),
			MetricNames.COMPLETE_BLACKLIST_COUNT_RED.getName(),
			MetricNames.COMPLETE_BLACKLIST_COUNT_YELLOW.getName(),
			MetricNames.TOLERATED_BLACKLIST_COUNT.getName(),
			MetricNames.TOLERATED_BLACKLIST_COUNT_YELLOW.getName(),
			MetricNames.TOLERATED_BLACKLIST_COUNT_RED.getName(),
			MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT.getName(),
			MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT_YELLOW.getName(),
			MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT_RED.getName());

	/** The name of the MetricSchemaIndex */
	private final String metricsSchemaIndexName;

	/** The name of the MetricDirectoryIndex */
	private final String metricsDirectoryIndexName;

	/** The name of the MetricTrendIndex. */
	private final String metricsTrendIndexName;

	/**
	 * The historyAccessOptionExpander manages the mapping of the given
	 * (commit-based) HistoryAccessOption to the (branch and commit) based
	 * HistoryAccessOptions of the requirement management indexes.
	 */
	private final WorkItemHistoryAccessOptionExpander historyAccessOptionExpander;

	/** Constructor */
	public WorkItemMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser, String metricsSchemaIndexName,
			String metricsDirectoryIndexName, String metricsTrendIndexName) {
		super(projectStorageSystem, globalStorageSystem, currentUser);
		this.metricsSchemaIndexName = metricsSchemaIndexName;
		this.metricsDirectoryIndexName = metricsDirectoryIndexName;
		this.metricsTrendIndexName = metricsTrendIndexName;
		// The expander is built on the same project storage system that the base class gets, so
		// both read the same project's indexes.
		historyAccessOptionExpander = new WorkItemHistoryAccessOptionExpander(projectStorageSystem);
	}

	/**
	 * The history access option is ignored, so this gives the same schema as the no-argument
	 * overload whatever view is asked for.
	 */
	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccessOption)
			throws StorageException {
		return getMetricDirectorySchema();
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {

		MetricSchemaIndex metricSchemaIndex = openMetricSchemaIndex();
		return metricSchemaIndex.getPublicSchema();
	}

	/**
	 * Get the MetricSchemaIndex
	 */
	private MetricSchemaIndex openMetricSchemaIndex() throws StorageException {
		// The schema index is always opened at head, unbranched, which is why every schema lookup
		// in this class sees one state.
		return projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, metricsSchemaIndexName,
				HistoryAccessOption.readHeadUnbranched());
	}

	/**
	 * Returns the first schema entry whose name equals metricName, or null when none matches; the
	 * schema is read afresh on each call.
	 */
	@Override

	public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException {

		MetricDirectorySchema directorySchema = getMetricDirectorySchema();
		return directorySchema.getEntries().stream().filter(e -> metricName.equals(e.getName())).findFirst()
				.orElse(null);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The single requested view becomes a list of views, and each one is looked up through the
		// base class; views with no entry for the path are dropped before aggregation.
		List<HistoryAccessOption> historyAccessOptions = historyAccessOptionExpander
				.expandHistoryAccessOption(uniformPath, historyAccessOption);
		List<MetricDirectoryEntry> entries = new ArrayList<>(historyAccessOptions.size());
		for (HistoryAccessOption option : historyAccessOptions) {
			MetricDirectoryEntry metricDirectoryEntry = super.getMetricDirectoryEntry(uniformPath, option);
			if (metricDirectoryEntry != null) {
				entries.add(metricDirectoryEntry);
			}
		}
		MetricDirectorySchema metricDirectorySchema = getMetricDirectorySchema(historyAccessOption);
		// The schema is fetched once and used to merge the collected entries under the path's
		// string form.
		return MetricRetrievalStrategyUtils.aggregateEntries(uniformPath.toString(), entries, metricDirectorySchema);

	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		ListMap<String, MetricDirectoryEntry> values = new ListMap<>();
		// The prefixes are converted to UniformPath only for the expander; the base class lookup
		// still gets the original strings.
		for (HistoryAccessOption expanded : historyAccessOptionExpander
				.expandHistoryAccessOption(CollectionUtils.map(uniformPathPrefixes, UniformPathCompatibilityUtil::convert), historyAccessOption)) {
			List<MetricDirectoryEntry> entries = super.getMetricDirectoryEntries(uniformPathPrefixes, expanded);
			for (MetricDirectoryEntry entry : entries) {
				// Entries are grouped by their own uniform path, so a path found under several
				// expanded views becomes one list that is merged into a single entry below.
				values.add(entry.getUniformPath(), entry);
			}
		}
		MetricDirectorySchema metricDirectorySchema = getMetricDirectorySchema();
		return values.entrySet().stream()
				.map(e -> MetricRetrievalStrategyUtils.aggregateEntries(e.getKey(), e.getValue(),
						metricDirectorySchema))
				.collect(Collectors.toList());
	}

	@Override
	protected MetricDirectoryIndex openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The index is opened with whatever option is passed, so each expanded view reads its own
		// state of the directory index.
		return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, metricsDirectoryIndexName,
				historyAccessOption);
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {
		MetricTrendIndex trendIndex = projectStorageSystem.openProjectIndex(MetricTrendIndex.class,
				metricsTrendIndexName, null);
		// The first pair is the given commits; each further pair keeps the same start and end
		// timestamps on one connector branch.
		PairList<CommitDescriptor, CommitDescriptor> expandedCommits = expandCommits(start, end);
		// A sorted map lets aggregation walk time in ascending order and lets lowerEntry find the
		// previous point.
		NavigableMap<Long, Map<String, Object[]>> trendsPerBranch = new TreeMap<>();
		Set<String> allBranches = new HashSet<>();
		for (Pair<CommitDescriptor, CommitDescriptor> expandedCommit : expandedCommits) {
			CommitDescriptor startCommit = expandedCommit.getFirst();
			CommitDescriptor endCommit = expandedCommit.getSecond();
			List<TrendIndexBase.TrendEntry<Object[]>> trendEntries = extractTrend(trendIndex, uniformPath,
					startCommit, endCommit);
			// Values are keyed by the end commit's branch; if two pairs share that branch, a later
			// pair's value for the same timestamp replaces the earlier one.
			String branchName = endCommit.getBranchName();
			for (TrendIndexBase.TrendEntry<Object[]> trendEntry : trendEntries) {
				trendsPerBranch.computeIfAbsent(trendEntry.timestamp(), ignored -> new HashMap<>())
						.put(branchName, trendEntry.value());
				// Only branches that produced at least one trend point take part in gap filling.
				allBranches.add(branchName);
			}
		}
		return aggregateTrendsFromDifferentBranches(uniformPath, trendsPerBranch, allBranches);
	}

	/** Aggregates the trend information for different branches over time. */
	private List<TrendIndexBase.TrendEntry<Object[]>> aggregateTrendsFromDifferentBranches(UniformPath path,
			NavigableMap<Long, Map<String, Object[]>> trendsPerBranch, Set<String> allBranches)
			throws StorageException {
		MetricDirectorySchema schema = getMetricDirectorySchema();
		List<TrendIndexBase.TrendEntry<Object[]>> result = new ArrayList<>(trendsPerBranch.size());
		// Ascending order matters: values filled in for one timestamp are written back into the
		// map, so the next timestamp can reuse them through lowerEntry.
		for (long timestamp : trendsPerBranch.keySet()) {
			Object[] mergedMetrics = getAggregatedMetricsForTimestamp(path, trendsPerBranch, allBranches, schema,
					timestamp);
			// Null means no branch had a value at or before this time, so the timestamp is left
			// out of the result.
			if (mergedMetrics != null) {
				result.add(new TrendIndexBase.TrendEntry<>(timestamp, mergedMetrics));
			}
		}
		return result;
	}

	/** Retrieve the aggregated metrics. */
	private @NonNull Object[] getAggregatedMetricsForTimestamp(UniformPath path,
			NavigableMap<Long, Map<String, Object[]>> trendsPerBranch, Set<String> allBranches,
			MetricDirectorySchema schema, long timestamp) throws StorageException {
		List<Object[]> metrics = getMetricDirectoryEntriesForTimestamp(path, trendsPerBranch, allBranches, timestamp);
		// This happens when every branch lacks a point here, has none earlier and has no stored
		// directory entry at this time.
		if (metrics.isEmpty()) {
			return null;
		}

		return MetricRetrievalStrategyUtils.aggregateMetrics(metrics, schema);
	}

	/** Retrieves the {@link MetricDirectoryEntry}s for the given timestamp. */
	private @NonNull List<Object[]> getMetricDirectoryEntriesForTimestamp(UniformPath path,
			NavigableMap<Long, Map<String, Object[]>> trendsPerBranch, Set<String> allBranches, long timestamp)
			throws StorageException {
		// Never null here, because the timestamp is taken from the map's own key set.
		Map<String, Object[]> valuesPerBranch = trendsPerBranch.get(timestamp);
		List<Object[]> metrics = new ArrayList<>();
		// Example: branch A has points at 100 and 200 and branch B only at 100; at 200 B is
		// missing, so its values from 100 are used and merged with A's values at 200.
		for (String branch : allBranches) {
			if (!valuesPerBranch.containsKey(branch)) {
				Object[] lastMetrics = getLastMetricForTimestampAndBranch(path, trendsPerBranch, timestamp, branch);
				if (lastMetrics.length > 0) {
					// Writing the carried value back lets a branch that is missing for several
					// timestamps in a row keep propagating without a storage read each time.
					valuesPerBranch.put(branch, lastMetrics);
					metrics.add(lastMetrics);
				}
			} else {
				metrics.add(valuesPerBranch.get(branch));
			}
		}
		return metrics;
	}

	/**
	 * Gets the relevant MetricDirectoryEntry for the given time and branch. This
	 * is either the last MetricDirectoryEntry for the given branch before the
	 * provided timestamp, or, if unavailable, retrieved from the storage.
	 */
	private Object[] getLastMetricForTimestampAndBranch(UniformPath path,
			NavigableMap<Long, Map<String, Object[]>> trendsPerBranch, long timestamp, String branch)
			throws StorageException {
		// Only the immediately preceding timestamp is checked; since gaps are filled in ascending
		// order, that map already holds any value carried from earlier.
		Map.Entry<Long, Map<String, Object[]>> lowerEntry = trendsPerBranch.lowerEntry(timestamp);
		if (lowerEntry != null && lowerEntry.getValue().containsKey(branch)) {
			return lowerEntry.getValue().get(branch);
		}
		// This is reached when the branch has no earlier point in the map, for example a branch
		// whose first point is at 200 looked up for 100; the branch's directory state at that time
		// is read instead.
		MetricDirectoryEntry metricDirectoryEntry = super.getMetricDirectoryEntry(path,
				HistoryAccessOption.readTimestamp(branch, timestamp));
		if (metricDirectoryEntry != null) {
			return metricDirectoryEntry.getValues();
		}
		// An empty array signals that nothing was found; the caller then leaves the branch out for
		// this timestamp.
		return new Object[0];
	}

	/**
	 * Identify any matching commits for the two given start and end commits based
	 * on the timestamps.
	 */
	private PairList<CommitDescriptor, CommitDescriptor> expandCommits(CommitDescriptor start, CommitDescriptor end)
			throws StorageException {
		// The connector branches are read from the project configuration on every call.
		Set<String> branches = SpecItemIndex.getRequirementManagementConnectorBranches(
				ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem, false));
		PairList<CommitDescriptor, CommitDescriptor> result = new PairList<>();
		result.add(start, end);
		for (String branch : branches) {
			// Only the timestamps of start and end are reused; each new pair points at the
			// connector branch.
			result.add(new CommitDescriptor(branch, start.getTimestamp()),
					new CommitDescriptor(branch, end.getTimestamp()));
		}
		return result;
	}

}
