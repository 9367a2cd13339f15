package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.collections.UnmodifiableListIterator;

/** Utility methods for strategies */
class MetricRetrievalStrategyUtils {

	/**
	 * Implements {@link IMetricRetrievalStrategy#getMetricSources(MetricDirectorySchema)} for subclasses
	 */
	public static List<IMetricSource> getMetricSources(MetricDirectorySchema schema) {
		// One source per schema entry, with its index matching the entry's position in the schema.
		List<IMetricSource> metricSources = new ArrayList<>(schema.getEntries().size());
		UnmodifiableListIterator<MetricDirectorySchemaEntry> iter = schema.getEntries().listIterator();
		while (iter.hasNext()) {
			MetricDirectorySchemaEntry entry = iter.next();
			IndexMetricSource metricSource = new IndexMetricSource(entry.getName());
			// previousIndex after next() is the position of the entry just returned, so the first
			// entry gets index 0.
			metricSource.init(iter.previousIndex(), schema);
			metricSources.add(metricSource);
		}
		return metricSources;
	}

	/**
	 * Concatenates the given arrays in a new array.
	 */
	public static Object[] concatArrays(Object[] first, Object[] second) {
		// The result holds all of first followed by all of second, e.g. lengths 2 and 3 give a
		// length 5 array.
		Object[] target = new Object[first.length + second.length];
		System.arraycopy(first, 0, target, 0, first.length);
		System.arraycopy(second, 0, target, first.length, second.length);
		return target;
	}

	/**
	 * Combining method to create e.g. a pseudo entry for a directory aggregation.
	 * <p>
	 * The returned entry is newly created, except for the case where the entries collection consists of exactly one element.
	 *
	 * @param entries
	 *            Collection of metric directory entries to be combined. Every entry will contribute to the aggregation result.
	 * @param schema
	 *            The schema for all given entries. Metrics not available in the schema get filtered out.
	 */
	public static MetricDirectoryEntry aggregateEntries(String uniformPath, Collection<MetricDirectoryEntry> entries,
			MetricDirectorySchema schema) {
		// With no entries, an empty entry for the path is returned with its values fitted to the
		// schema, so callers always get a result matching the schema.
		if (entries.isEmpty()) {
			MetricDirectoryEntry dummyEntry = new MetricDirectoryEntry(uniformPath, 0);
			ResourceServiceUtils.adjustSchemaEntries(schema, dummyEntry);
			return dummyEntry;
		}

		if (entries.size() == 1) {
			MetricDirectoryEntry entry = entries.iterator().next();
			// A single entry is returned unchanged when the path already matches, so the result
			// may be the caller's own object.
			return copyWithUniformPath(uniformPath, entry);
		}

		// Each value array must follow the schema's order, as aggregateMetrics reads them by
		// schema index.
		List<Object[]> itemsMetrics = entries.stream().map(MetricDirectoryEntry::getValues).toList();

		MetricDirectoryEntry result = new MetricDirectoryEntry(uniformPath, aggregateMetrics(itemsMetrics, schema));

		// Child metrics are grouped by key across all entries, so a key present in only some
		// entries is aggregated over just those.
		Map<String, List<Object[]>> childMetrics = entries.stream().map(MetricDirectoryEntry::getChildMetricsMap).map(Map::entrySet)
				.flatMap(Collection::stream)
				.collect(Collectors.groupingBy(Entry::getKey, Collectors.mapping(Entry::getValue, Collectors.toList())));

		for (Entry<String, List<Object[]>> entry : childMetrics.entrySet()) {
			result.setChildMetrics(entry.getKey(), aggregateMetrics(entry.getValue(), schema));
		}

		return result;
	}

	private static MetricDirectoryEntry copyWithUniformPath(String uniformPath, MetricDirectoryEntry entry) {
		if (Objects.equals(uniformPath, entry.getUniformPath())) {
			// no change needed
			return entry;
		}

		// The value array and child metric arrays are handed over as is, so the copy shares them
		// with the source entry.
		MetricDirectoryEntry result = new MetricDirectoryEntry(uniformPath, entry.getValues());
		entry.getChildMetricsMap().forEach(result::setChildMetrics);

		return result;
	}

	/**
	 * Combines given list items in an unspecified way. Depends on existing metric sources.
	 */
	public static Object[] aggregateMetrics(List<Object[]> metrics, MetricDirectorySchema schema) {
		// Like aggregateEntries, an empty input gives values built for the schema instead of an
		// empty array.
		if (metrics.isEmpty()) {
			MetricDirectoryEntry dummyEntry = new MetricDirectoryEntry("dummy", 0);
			ResourceServiceUtils.adjustSchemaEntries(schema, dummyEntry);
			return dummyEntry.getValues();
		}

		// The single array is returned as is, not copied, and is not checked against the schema.
		if (metrics.size() == 1) {
			return metrics.get(0);
		}

		List<Object> result = new ArrayList<>();

		List<IMetricSource> metricSources = getMetricSources(schema);
		ListIterator<IMetricSource> iter = metricSources.listIterator();
		while (iter.hasNext()) {
			IMetricSource metricSource = iter.next();
			int index = iter.previousIndex();

			// Each item array must have at least as many values as the schema has entries, or the
			// lookup by index fails.
			result.add(metricSource.aggregate(metrics.stream().map(itemMetrics -> itemMetrics[index]).toList(), schema.getEntry(index)));
		}

		// The result has exactly one value per schema entry, in schema order.
		return result.toArray(Object[]::new);
	}
}
