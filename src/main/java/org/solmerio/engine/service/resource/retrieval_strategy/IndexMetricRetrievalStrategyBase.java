package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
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
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for metric retrieval strategies that read metrics from the index returned by
 * {@link #openMetricDirectoryIndex}.
 * <p>
 * The method {@link #getMetricDirectoryEntry} reads the entry from that index and adjusts its schema entries with
 * {@link ResourceServiceUtils}.
 */

public abstract class IndexMetricRetrievalStrategyBase extends MetricRetrievalStrategyBase implements IMetricRetrievalStrategy{

	private static final Logger LOGGER = LogManager.getLogger();

	protected IndexMetricRetrievalStrategyBase(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser) {
		super(projectStorageSystem, globalStorageSystem, currentUser);
	}

	protected abstract MetricDirectoryIndex openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
			throws StorageException;

	@Override
	public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException {
		return getMetricDirectorySchemaEntry(getMetricDirectorySchema(), metricName);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The index is opened with the given option, which may carry branch information, while the
		// schema always comes from the unbranched option. Entries are then adjusted against that
		// single unbranched schema.
		return getDirectMetricDirectoryEntry(openMetricDirectoryIndex(historyAccessOption),
				// The schema is always read without branch information
				getMetricDirectorySchema(historyAccessOption.cloneToUnbranchedAccessOption()), stripPath(uniformPath),
				historyAccessOption);
	}

	/**
	 * Extracts trend data for a History of data with a Schema ({@link TrendIndexBase.TrendEntry}) for
	 * the given path within the given interval.
	 */
	protected List<TrendIndexBase.TrendEntry<Object[]>> extractTrend(MetricTrendIndex trendIndex,
			UniformPath uniformPath, CommitDescriptor start, CommitDescriptor end) throws StorageException {

		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		// If no actual commit is found at or before end, after the start timestamp, end itself is
		// used as the upper bound.
		CommitDescriptor realEnd = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(end, start.getTimestamp())
				.orElse(end);
		// Only first-parent commits from realEnd back to the start timestamp are included, so
		// commits reached only through a merged side branch are left out of the trend.
		List<CommitDescriptor> relevantCommits = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(realEnd,
				start.getTimestamp());
		return trendIndex.extractTrend(uniformPath.toString(), relevantCommits);
	}

	/**
	 * Returns the {@link MetricDirectoryEntry}s of all given prefixes that have children, followed by all entries
	 * whose paths start with one of the given prefixes.
	 */
	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption)
			throws StorageException {
		// An empty or null prefix list throws an AssertionError instead of returning an empty
		// list.
		ensureNotNullOrEmpty(uniformPathPrefixes);
		MetricDirectoryIndex metricDirectoryIndex = openMetricDirectoryIndex(historyAccessOption);
		// getValues is indexed by position below, so it is expected to return one slot per prefix,
		// with null where a prefix has no entry.
		List<MetricDirectoryEntry> metricDirectoryEntriesForPrefixes = metricDirectoryIndex
				.getValues(uniformPathPrefixes);
		// The list is copied so that appending "/" below does not change the caller's list, which
		// may also be immutable.
		uniformPathPrefixes = new ArrayList<>(uniformPathPrefixes);
		List<MetricDirectoryEntry> metricDirectoryEntries = new ArrayList<>();
		for (int i = 0; i < uniformPathPrefixes.size(); i++) {
			MetricDirectoryEntry metricDirectoryEntry = metricDirectoryEntriesForPrefixes.get(i);
			// Only a non-root entry that has children is added by itself. Its prefix then gets a
			// trailing "/", so "src" matches "src/a" but no longer matches "src2". The root entry
			// is never added here.
			if (metricDirectoryEntry != null && !metricDirectoryEntry.getUniformPath().isEmpty()
					&& metricDirectoryEntry.hasChildren()) {
				metricDirectoryEntries.add(metricDirectoryEntry);
				uniformPathPrefixes.set(i, StringUtils.ensureEndsWith(uniformPathPrefixes.get(i), "/"));
			}
		}
		metricDirectoryEntries
				.addAll(metricDirectoryIndex.getEntriesStartingWith(uniformPathPrefixes).getSecondList());
		return metricDirectoryEntries;
	}

	/**
	 * Retrieves the {@link MetricDirectorySchemaEntry} of the given {@link MetricDirectorySchema} for
	 * the given metricName. If there is no Entry of this name in the given Schema, <tt>null</tt> is
	 * returned.
	 */
	protected static MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(MetricDirectorySchema metricSchema,
			String metricName) {
		int valuePosition = metricSchema.getValuePosition(metricName);
		// A position of -1 means the schema has no metric with this name.
		if (valuePosition == -1)
			return null;
		return metricSchema.getEntry(valuePosition);
	}

	private static MetricDirectoryEntry getDirectMetricDirectoryEntry(MetricDirectoryIndex index,
			MetricDirectorySchema schema, String uniformPath, HistoryAccessOption historyAccessOption) throws StorageException {
		// A null access option returns null without reading the index.
		if (historyAccessOption == null) {
			return null;
		}
		MetricDirectoryEntry entry = index.getValue(uniformPath);
		if (entry == null) {
			// A missing entry for the empty root path is not logged; a missing entry for any other
			// path logs a warning. Null is returned in both cases.
			if (!StringUtils.isEmpty(uniformPath)) {
				LOGGER.warn("No entry metric directory entry found for: " + uniformPath);
			}
			return entry;
		}
		// The entry's schema entries are adjusted in place, and that same instance is returned.
		ResourceServiceUtils.adjustSchemaEntries(schema, entry);
		return entry;
	}
}
