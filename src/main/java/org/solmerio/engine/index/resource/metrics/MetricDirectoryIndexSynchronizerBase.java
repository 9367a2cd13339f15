package org.solmerio.engine.index.resource.metrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.StringLengthComparator;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all synchronizer of metric directory indices
 * 
 */
public abstract class MetricDirectoryIndexSynchronizerBase extends
		SolmeRioProcessorBase {

	/** Parameter for schema index */
	private static final String METRIC_SCHEMA = "metric-schema";

	/** Parameter for hidden directory index */
	private static final String HIDDEN_METRICS_DIR = "hidden-metrics-dir";

	/** Parameter for commit descriptor */
	private static final String COMMIT = "commit";

	/** Parameter for metric trend index */
	private static final String METRIC_TREND = "metric-trend";

	/** The metric schema index */
	@ASolmeRioFieldParameter(parameter = METRIC_SCHEMA, attribute = "r-index", description = "The metric schema index.")
	public MetricSchemaIndex metricSchemaIndex;

	/** The metric directory index containing the hidden metrics */
	@ASolmeRioFieldParameter(parameter = HIDDEN_METRICS_DIR, attribute = "rw-index", optional = true, description = "The metric directory index containing the hidden metrics.")
	public HiddenMetricDirectoryIndex hiddenMetricDirectoryIndex;

	/** Metric trend index to write to */
	@ASolmeRioFieldParameter(parameter = METRIC_TREND, attribute = "rw-index", description = "The metric trend index to write to.")
	public MetricTrendIndex metricTrendIndex;

	/** The current revision's commit */
	@ASolmeRioFieldParameter(parameter = COMMIT, attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The metric directory index to write to */
	@ASolmeRioFieldParameter(parameter = "metrics-dir", attribute = "rw-index", description = "The metric directory index to write to.")
	public MetricDirectoryIndex metricDirectoryIndex;

	/** The schema */
	private MetricDirectorySchema mergedSchema;

	/** Number of not hidden schema entries */
	private int visibleSchemaEntries = 0;

	/** Number of hidden schema entries */
	private int hiddenSchemaEntries = 0;

	/** The metric sources */
	private List<IMetricSource> metricSources;

	/** Cache of metric data */
	private final Map<String, MetricDirectoryEntry> metricEntries = new HashMap<>();

	/** Paths that were deleted */
	private final Set<String> deletedPaths = new HashSet<>();

	/** {@link MetricsIndex} to read partial values from */
	protected MetricsIndex metricsIndex;

	/** Change requests from subclass */
	protected ListMap<String, String> changedEntries;

	/** Removals requests from subclass */
	protected ListMap<String, String> removedEntries;

	/** Map of static partition names to offset in schema */
	private final Map<String, Integer> partitionNameToIndex = new HashMap<>();

	/** Insert a paths of all elements and all their parents into the list. */
	private static void insertWithParentPaths(List<String> values,
			Set<String> result) {
		// Adds each path and its ancestors. The loop stops at the first ancestor already in the
		// set, because its own ancestors were added with it, so shared prefixes are walked only
		// once.
		for (String path : values) {
			while (result.add(path)) {
				// until top-level path is contained
				path = UniformPathUtils.getParentPath(path);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// The full schema including hidden entries. Values are held in this merged order in memory
		// and are split into visible and hidden arrays again only when written.
		mergedSchema = metricSchemaIndex.getSchema(false);
		for (MetricDirectorySchemaEntry mds : mergedSchema.getEntries()) {
			if (mds.isHidden()) {
				hiddenSchemaEntries++;
			} else {
				visibleSchemaEntries++;
			}
		}
		metricSources = metricSchemaIndex.getMetricSources();

		// The offset of a partition in the value arrays is its position in the source list, so the
		// sources and the merged schema entries must have the same order and length.
		for (int i = 0; i < metricSources.size(); i++) {
			if (metricSources.get(i) instanceof IndexMetricSource) {
				partitionNameToIndex.put(((IndexMetricSource) metricSources
						.get(i)).getMetricPartition(), i);
			}
		}
		// Drops requests for partitions that are not in the map, so the later
		// partitionNameToIndex.get calls never return null and fail on unboxing.
		filterEntries(changedEntries);
		filterEntries(removedEntries);

		// The order matters: entries must be cached before values are set, deletions must see the
		// updated values, and aggregation must run after deletions so that removed children no
		// longer contribute.
		cacheEntries();
		updateValues();
		deletePaths();
		aggregateAndGenerate();
		writeToIndex();
		return null;
	}

	/** Remove all entries with partitions that no longer exist in schema */
	private void filterEntries(ListMap<String, String> entries) {
		for (String partition : new ArrayList<>(entries.getKeys())) {
			if (!partitionNameToIndex.containsKey(partition)) {
				entries.removeCollection(partition);
			}
		}
	}

	/** Gets all entries from the index that are required for the commit */
	private void cacheEntries() throws StorageException {
		Set<String> cachedPaths = new HashSet<>();

		// Parents are loaded as well, because aggregation and deletion update every ancestor of a
		// changed path.
		insertWithParentPaths((List) changedEntries.getValues(), cachedPaths);
		insertWithParentPaths((List) removedEntries.getValues(), cachedPaths);

		getLogger().info("Loading " + cachedPaths.size() + " paths from directory.");

		List<MetricDirectoryEntry> visibleMetricEntries = metricDirectoryIndex
				.getValues(new ArrayList<>(cachedPaths));

		List<MetricDirectoryEntry> hiddenEntries;

		if (hiddenMetricDirectoryIndex != null) {
			hiddenEntries = hiddenMetricDirectoryIndex
					.getValues(new ArrayList<>(cachedPaths));
		} else {
			// Without a hidden index, a list of nulls keeps the index-by-index pairing with the
			// visible results.
			hiddenEntries = Collections.nCopies(cachedPaths.size(), null);
		}

		// Relies on both getValues calls returning results in the order of the same path list, one
		// slot per path.
		for (int i = 0; i < visibleMetricEntries.size(); i++) {
			MetricDirectoryEntry metricEntry = mergeEntries(
					visibleMetricEntries.get(i), hiddenEntries.get(i));

			if (metricEntry != null) {
				metricEntries.put(metricEntry.getUniformPath(), metricEntry);
			}
		}
	}

	/**
	 * Creates a {@link MetricDirectoryEntry} with default values.
	 */
	public static MetricDirectoryEntry createMetricDirectoryEntryWithDefaultValue(
			String uniformPath, MetricDirectorySchema schema) {
		List<MetricDirectorySchemaEntry> entries = schema.getEntries();
		Object[] defaultMetricData = CollectionUtils.map(entries,
				entry -> entry.getValueType().getDefaultValue()).toArray();
		return new MetricDirectoryEntry(uniformPath, defaultMetricData);
	}

	/**
	 * Merges the given {@link MetricDirectoryEntry}s and returns the result.
	 * Returns null if neither the visible entry nor the hidden entry exists.
	 */
	private MetricDirectoryEntry mergeEntries(
			MetricDirectoryEntry visibleEntry, MetricDirectoryEntry hiddenEntry) {
		if (hiddenMetricDirectoryIndex == null) {
			// if there is no hidden index, no merging is needed
			return visibleEntry;
		}
		// A path found in neither index is left out of the cache, and getOrCreateEntry builds it
		// later if it is needed.
		if (visibleEntry == null && hiddenEntry == null) {
			// if both entries are null we return null
			return null;
		}
		if (visibleEntry == null) {
			// if the visibleEntry is null a "fake visible entry" is created
			// with default values
			visibleEntry = new MetricDirectoryEntry(hiddenEntry
					.getUniformPath(), visibleSchemaEntries);
		} else if (hiddenEntry == null) {
			// if the hiddenEntry is null a "fake hidden entry" is created
			// with default values
			hiddenEntry = new MetricDirectoryEntry(visibleEntry
					.getUniformPath(), hiddenSchemaEntries);
		}

		Object[] values = mergeValues(visibleEntry.getValues(), hiddenEntry
				.getValues());
		MetricDirectoryEntry result = new MetricDirectoryEntry(visibleEntry
				.getUniformPath(), values);

		Map<String, Object[]> visibleChildMetrics = visibleEntry
				.getChildMetricsMap();
		Map<String, Object[]> hiddenChildMetrics = hiddenEntry
				.getChildMetricsMap();
		// Every visible child must also have hidden child values, or the assertion fails.
		for (String uniformPath : visibleChildMetrics.keySet()) {
			Object[] visibleChildValues = visibleChildMetrics.get(uniformPath);
			Object[] hiddenChildValues = hiddenChildMetrics.get(uniformPath);
			CCSMAssert.isNotNull(hiddenChildValues, "No hidden child values for " + uniformPath);
			result.setChildMetrics(uniformPath, mergeValues(
					visibleChildValues, hiddenChildValues));
		}
		return result;
	}

	/**
	 * Merges the given hidden and visible values according to the merged
	 * schema. Since the schema is not guaranteed to be up-to-date at this
	 * point, the hidden and visible value arrays must be treated to have
	 * different lengths.
	 */
	private Object[] mergeValues(Object[] visibleValues, Object[] hiddenValues) {
		Object[] result = new Object[mergedSchema.size()];

		int visibleIndex = 0;
		int hiddenIndex = 0;

		// Since visibleValues and hiddenValues might only contain values up to
		// a certain index, numberOfExistingValues is used to know which parent
		// values should be copied to the result.
		int numberOfExistingValues = visibleValues.length
				+ hiddenValues.length;

		for (int i = 0; i < numberOfExistingValues; i++) {
			if (mergedSchema.getEntry(i).isHidden()) {
				result[i] = hiddenValues[hiddenIndex++];
			} else {
				result[i] = visibleValues[visibleIndex++];
			}
		}

		// Insert default values for none-existing parent values.
		if (numberOfExistingValues < mergedSchema.size()) {
			for (int i = numberOfExistingValues; i < mergedSchema.size(); i++) {
				result[i] = mergedSchema.getEntry(i).getValueType()
						.getDefaultValue();
			}
		}

		return result;
	}

	/**
	 * Updates the values at the given offset for all paths in changedEntries.
	 */
	private void updateValues() throws SolmeRioException {
		PairList<String, String> partitionsAndPathes = new PairList<>();
		for (String partition : changedEntries.getKeys()) {
			for (String path : changedEntries.getCollection(partition)) {
				partitionsAndPathes.add(partition, path);
			}
		}

		List<Object> values = metricsIndex.getValues(partitionsAndPathes);

		for (int i = 0; i < partitionsAndPathes.size(); i++) {
			// Cannot be null here because filterEntries has already removed unknown partitions.
			int offset = partitionNameToIndex.get(partitionsAndPathes
					.getFirst(i));
			String path = partitionsAndPathes.getSecond(i);
			Object value = values.get(i);

			// FIXME should no happen, but adding additional warning
			if (value == null) {
				getLogger().warn(
						"Null value set. Path = '" + path + "' Offset = "
								+ offset + " Partition = "
								+ partitionsAndPathes.getFirst(i));
			}
			// Creates the entry, and any missing parents, when the path was not cached.
			getOrCreateEntry(path).setValue(offset, value);
		}
	}

	/**
	 * Deletes entries with paths in removedEntries from the index.
	 */
	private void deletePaths() throws StorageException {
		for (String partition : removedEntries.getKeys()) {
			for (String path : removedEntries.getCollection(partition)) {
				int offset = partitionNameToIndex.get(partition);
				deleteLeafMetric(path, offset);
			}
		}
	}

	/** Delete single leaf metric */
	private void deleteLeafMetric(String uniformPath, int offset)
			throws StorageException {
		// A path may be listed under several partitions. Once the entry is deleted, nothing
		// remains to clear.
		if (deletedPaths.contains(uniformPath)) {
			// Already deleted -> speed it up
			return;
		}
		MetricDirectoryEntry entry = metricEntries.get(uniformPath);

		// Removals for paths never indexed are ignored.
		if (entry == null) {
			// Note: It may happen that required deletions in parent folders, if
			// some of the children are not yet in the index and they are
			// expected to be removed in the current incremental update
			return;
		}

		if (entry.hasChildren()) {
			// we have to remove the values when the entry is removed/updated
			// from the ResourceAnalyzer
			return;
		} else {
			entry.setValue(offset, null);
			// The leaf is kept while any non-derived metric still has a value. Derived values
			// alone do not keep it alive.
			if (!allDefaultOrDerived(entry)) {
				return;
			}
		}

		deleteEntry(uniformPath);
	}

	/** Delete entry */
	private void deleteEntry(String uniformPath) throws StorageException {
		// Recorded so that writeToIndex removes the path from every index.
		deletedPaths.add(uniformPath);

		// remove from cached metrics
		metricEntries.remove(uniformPath);

		updateParentDirectory(uniformPath);
	}

	/** Update parent entry after deletion of it's child */
	private void updateParentDirectory(String uniformPath)
			throws StorageException {
		// Update parent
		String parentDirectoryPath = UniformPathUtils.getParentPath(uniformPath);
		MetricDirectoryEntry parentDirectoryEntry = metricEntries
				.get(parentDirectoryPath);

		if (parentDirectoryEntry != null) {
			parentDirectoryEntry.removeChild(uniformPath);

			// recursively delete parent
			if (!parentDirectoryEntry.hasChildren()
					&& !deletedPaths.contains(parentDirectoryPath)
					&& !StringUtils.isEmpty(parentDirectoryPath)) {
				deleteEntry(parentDirectoryPath);
			}

			// assert there is a top level Directory
			if (!parentDirectoryEntry.hasChildren()
					&& StringUtils.isEmpty(parentDirectoryPath)) {
				// If the last file of a project is removed, the metric entry
				// for the project directory has to be reset to default values.
				// Otherwise the entry would be deleted.
				MetricDirectoryEntry directoryEntryWithDefaultValue = createMetricDirectoryEntryWithDefaultValue(
						parentDirectoryPath, mergedSchema);
				metricDirectoryIndex.setValue(parentDirectoryPath,
						directoryEntryWithDefaultValue);
				// overwrite cached metric entry with new data
				metricEntries.put(parentDirectoryPath,
						directoryEntryWithDefaultValue);
			}
		}
	}

	/** Returns whether the entry contains only default values or derived values */
	private boolean allDefaultOrDerived(MetricDirectoryEntry entry) {
		Object[] metricValues = entry.getValues();
		for (int i = 0; i < metricValues.length; i++) {
			// Assumes the value array and the source list have the same length and order.
			if (!metricSources.get(i).isDerived()
					&& metricValues[i] != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Recursively aggregates all children recursively values and generates
	 * values re entries that are relevant to the commit directly or indirectly.
	 * unchanged entries do not need to be aggregated.
	 */
	private void aggregateAndGenerate() {
		// Longest paths are processed first, so every child is aggregated before its parent reads
		// the child values. This works because a child path is always longer than its parent path.
		List<String> keys = CollectionUtils.sort(metricEntries.keySet(),
				Collections.reverseOrder(new StringLengthComparator()));
		for (String key : keys) {
			aggregateAndGenerate(metricEntries.get(key));
		}
	}

	/**
	 * Recursively aggregates children values and generates values for the given
	 * entry. Entries without changes can be skipped.
	 */
	private void aggregateAndGenerate(MetricDirectoryEntry entry) {
		boolean hasChildren = entry.hasChildren();
		if (hasChildren) {

			// need to aggregate child values in addition to own values
			List<Object> values = new ArrayList<>();
			for (int offset = 0; offset < metricSources.size(); offset++) {
				values.clear();

				// Child values are never aggregated into this path, so all of its values fall back
				// to defaults.
				if (!entry.getUniformPath().equals("-architectures-")) {
					entry.appendChildValues(offset, values);
				}
				// When there are no child values, the metric is reset to its default instead of
				// being passed to aggregate.
				if (values.isEmpty()) {
					entry.setValue(offset, mergedSchema.getEntry(offset)
							.getValueType().getDefaultValue());
				} else {
					// Aggregation method chosen comes from the metric source
					entry.setValue(offset, metricSources.get(offset).aggregate(
							values, mergedSchema.getEntry(offset)));
				}
			}
		}

		// Runs for leaves too, after aggregation, so generated values can use the aggregated ones.
		for (int offset = 0; offset < metricSources.size(); offset++) {
			// Generation method chosen comes from the metric source, too
			metricSources.get(offset).generateValue(entry.getValues(),
					hasChildren, mergedSchema.getEntry(offset));
		}
		
		String uniformPath = entry.getUniformPath();
		if (!StringUtils.isEmpty(uniformPath)) {
			MetricDirectoryEntry parent = metricEntries.get(UniformPathUtils
					.getParentPath(uniformPath));
			// Pushes the final values into the parent's child map. The parent must be cached,
			// which insertWithParentPaths and getOrCreateEntry ensure for non-root paths.
			parent.insertOrUpdateChild(entry);
		}
	}

	/** Write all changes to the index */
	private void writeToIndex() throws StorageException {
		// delete removed entries
		ArrayList<String> deletedPathsList = new ArrayList<>(deletedPaths);
		// Deletions are applied before the new values are written.
		metricDirectoryIndex.removeValues(deletedPathsList);
		metricTrendIndex.removeValues(deletedPathsList, commit);
		if (hiddenMetricDirectoryIndex != null) {
			hiddenMetricDirectoryIndex.removeValues(deletedPathsList);
		}

		// add new elements in one operation
		PairList<String, MetricDirectoryEntry> newVisibleValues = new PairList<>();
		PairList<String, MetricDirectoryEntry> newHiddenValues = new PairList<>();
		for (MetricDirectoryEntry entry : metricEntries.values()) {
			splitAndInsertEntry(entry, newVisibleValues, newHiddenValues);
		}
		metricDirectoryIndex.setValues(newVisibleValues);
		if (hiddenMetricDirectoryIndex != null) {
			hiddenMetricDirectoryIndex.setValues(newHiddenValues);
		}

		// write values to metric trend index
		PairList<String, Object[]> trendValues = new PairList<>();
		// Only visible values go into the trend index. Hidden metrics have no trend.
		for (int i = 0; i < newVisibleValues.size(); i++) {
			trendValues.add(newVisibleValues.getFirst(i),
					newVisibleValues.getSecond(i).getValues());
		}
		metricTrendIndex.setValues(trendValues, commit);

		getLogger().info("Deleted " + deletedPaths.size() + " entries and updated " + newVisibleValues.size() + " entries");
	}

	/**
	 * Splits the given entry, keeping hidden and not hidden metrics of parent
	 * and child directories separate, and inserts both entries into the given
	 * lists.
	 */
	private void splitAndInsertEntry(
			MetricDirectoryEntry entry,
			PairList<String, MetricDirectoryEntry> newVisibleValues,
			PairList<String, MetricDirectoryEntry> newHiddenValues) {
		Object[] visibleValues = new Object[visibleSchemaEntries];
		Object[] hiddenValues = new Object[hiddenSchemaEntries];

		splitValues(entry.getValues(), visibleValues, hiddenValues);

		String uniformPath = entry.getUniformPath();
		MetricDirectoryEntry visibleEntry = new MetricDirectoryEntry(
				uniformPath, visibleValues);
		MetricDirectoryEntry hiddenEntry = new MetricDirectoryEntry(
				uniformPath, hiddenValues);

		Map<String, Object[]> childMetrics = entry.getChildMetricsMap();
		for (Map.Entry<String, Object[]> childEntry : childMetrics.entrySet()) {
			Object[] visibleChildValues = new Object[visibleSchemaEntries];
			Object[] hiddenChildValues = new Object[hiddenSchemaEntries];

			splitValues(childEntry.getValue(), visibleChildValues,
					hiddenChildValues);
			visibleEntry.setChildMetrics(childEntry.getKey(), visibleChildValues);
			hiddenEntry.setChildMetrics(childEntry.getKey(), hiddenChildValues);
		}

		newVisibleValues.add(uniformPath, visibleEntry);
		newHiddenValues.add(uniformPath, hiddenEntry);
	}

	/**
	 * Splits the given values according to the current schema into visible and
	 * hidden values.
	 */
	private void splitValues(Object[] values, Object[] visibleValues,
			Object[] hiddenValues) {

		int visibleIndex = 0;
		int hiddenIndex = 0;

		// The output arrays must have room for the visible and hidden counts of the schema, and
		// the values must follow the merged schema order.
		for (int i = 0; i < values.length; i++) {
			if (mergedSchema.getEntry(i).isHidden()) {
				hiddenValues[hiddenIndex++] = values[i];
			} else {
				visibleValues[visibleIndex++] = values[i];
			}
		}
	}

	/**
	 * get or create an metric entry for a given uniformPath if it does not
	 * exist.
	 */
	private MetricDirectoryEntry getOrCreateEntry(String uniformPath) {
		MetricDirectoryEntry metricEntry = metricEntries.get(uniformPath);

		if (metricEntry == null) {
			// New entries use the full merged schema. Creating the parents recursively ensures
			// that every cached path has a cached parent up to the root.
			metricEntry = new MetricDirectoryEntry(uniformPath, mergedSchema);

			metricEntries.put(uniformPath, metricEntry);

			// entry is not the top-level directory
			if (!StringUtils.isEmpty(uniformPath)) {
				String parentPath = UniformPathUtils.getParentPath(uniformPath);

				MetricDirectoryEntry parent = getOrCreateEntry(parentPath);

				parent.insertOrUpdateChild(metricEntry);
			}
		}
		return metricEntry;
	}
}
