/*
 * Filters each delegate result by metric name without changing the delegate's objects. Schemas are
 * rebuilt from their visible entries. Value arrays are cut down to the positions of visible
 * metrics, and those positions are computed from the delegate's unfiltered schema. Every method
 * that returns values re-reads that schema from the delegate for the same access option or commit,
 * so the filtered arrays stay aligned with the filtered schema.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * This is a wrapper for other {@link IMetricRetrievalStrategy}s that "hide" the metrics whose names don't satisfy
 * the given predicates, i.e. any metrics that don't satisfy the predicate are removed from all result objects that
 * are returned by the {@link IMetricRetrievalStrategy} methods. If several predicate are passed, they will be
 * connected with a logical OR operation. If no predicates are passed, a predicate will be used that accepts any
 * metric (i.e. there is no metric hiding).
 */
public class MetricHidingRetrievalStrategy implements IMetricRetrievalStrategy {

	/**
	 * The single combined predicate: a name for which it returns true stays visible.
	 */
	private final Predicate<String> includedMetricsPredicate;
	private final IMetricRetrievalStrategy delegate;

	private MetricHidingRetrievalStrategy(Collection<Predicate<String>> includedMetricsPredicates,
			IMetricRetrievalStrategy delegate) {
		// reduce folds [p1, p2, p3] into (p1 or p2) or p3. An empty collection gives an empty
		// Optional, so the accept-all lambda is used. A null collection throws a
		// NullPointerException.
		this.includedMetricsPredicate = includedMetricsPredicates.stream().reduce(Predicate::or)
				.orElse(ignored -> true);
		this.delegate = delegate;
	}

	/** Creates a new object that hides any metrics that don't satisfy the given predicate. */
	public static MetricHidingRetrievalStrategy ofMetrics(Collection<Predicate<String>> includedMetricsPredicates,
			IMetricRetrievalStrategy delegate) {
		return new MetricHidingRetrievalStrategy(includedMetricsPredicates, delegate);
	}

	/**
	 * Keeps visible entries in their original order, so position k in the filtered schema matches
	 * position k in arrays produced by the metrics hider.
	 */
	private MetricDirectorySchema hideMetricsFromSchema(MetricDirectorySchema schema) {
		MetricDirectorySchema result = new MetricDirectorySchema();
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			if (!isHidden(entry)) {
				result.addEntry(entry);
			}
		}
		return result;
	}
	private MetricDirectoryEntry hideMetricsFromDirectoryEntry(MetricDirectoryEntry directoryEntry,
			MetricDirectorySchema schema) {
		// List.of rejects a null element, so callers must check for null first, as
		// getMetricDirectoryEntry does.
		return hideMetricsFromDirectoryEntries(List.of(directoryEntry), schema).get(0);
	}

	private List<MetricDirectoryEntry> hideMetricsFromDirectoryEntries(Collection<MetricDirectoryEntry> directoryEntries,
			MetricDirectorySchema schema) {
		// The hider is built once from the schema and reused for every entry, so all entries must
		// share that schema's value layout.
		UnaryOperator<Object[]> metricsHider = getMetricsHider(schema);
		return directoryEntries.stream()
				.map(directoryEntry -> copyAndHideMetrics(directoryEntry, metricsHider))
				.toList();
	}

	private List<TrendIndexBase.TrendEntry<Object[]>> hideMetricsFromTrendEntries(
			Collection<TrendIndexBase.TrendEntry<Object[]>> trendEntries, MetricDirectorySchema schema) {
		UnaryOperator<Object[]> metricsHider = getMetricsHider(schema);
		return trendEntries.stream()
				.map(trendEntry -> copyAndHideMetrics(trendEntry, metricsHider))
				.toList();
	}

	private static MetricDirectoryEntry copyAndHideMetrics(MetricDirectoryEntry directoryEntry,
			UnaryOperator<Object[]> metricsHider) {
		// A new entry is built instead of editing the delegate's one. Its own values and every
		// child's values pass through the same hider.
		MetricDirectoryEntry entryWithoutHiddenMetrics = new MetricDirectoryEntry(directoryEntry.getUniformPath(),
				metricsHider.apply(directoryEntry.getValues()));
		directoryEntry.getChildMetricsMap()
				.forEach((uniformPath, values) -> entryWithoutHiddenMetrics
						.setChildMetrics(uniformPath, metricsHider.apply(values)));
		return entryWithoutHiddenMetrics;
	}

	private static TrendIndexBase.TrendEntry<Object[]> copyAndHideMetrics(TrendIndexBase.TrendEntry<Object[]> trendEntry,
			UnaryOperator<Object[]> metricsHider) {
		// Only the value array is filtered; the timestamp is kept as is.
		return new TrendIndexBase.TrendEntry<>(trendEntry.getTimestamp(), metricsHider.apply(trendEntry.getValue()));
	}

	/** Creates a function that returns an array where all hidden metric values have been removed. */
	private UnaryOperator<Object[]> getMetricsHider(MetricDirectorySchema schema) {
		// Example: schema [A, B, C] with B hidden gives positions [0, 2], and values [10, 20, 30]
		// become [10, 30]. An array shorter than the schema throws ArrayIndexOutOfBoundsException
		// when an included position lies past its end.
		List<Integer> includedMetricsIndices = new ArrayList<>();
		for (int metricIndex = 0; metricIndex < schema.size(); metricIndex++) {
			if (!isHidden(schema.getEntry(metricIndex))) {
				includedMetricsIndices.add(metricIndex);
			}
		}
		return metrics -> {
			Object[] resultMetrics = new Object[includedMetricsIndices.size()];
			int resultMetricsIndex = 0;
			for (int includedMetricIndex : includedMetricsIndices) {
				resultMetrics[resultMetricsIndex++] = metrics[includedMetricIndex];
			}
			return resultMetrics;
		};
	}

	private boolean isHidden(MetricDirectorySchemaEntry entry) {
		return isHidden(entry.getName());
	}

	private boolean isHidden(String name) {
		return !includedMetricsPredicate.test(name);
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException {
		return hideMetricsFromSchema(delegate.getMetricDirectorySchema(historyAccess));
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		return hideMetricsFromSchema(delegate.getMetricDirectorySchema());
	}

	@Override
	public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException {
		// Checked before the delegate is asked, so a hidden metric yields null even if the
		// delegate knows it.
		if (isHidden(metricName)) {
			return null;
		}
		return delegate.getMetricDirectorySchemaEntry(metricName);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption)
			throws StorageException {
		MetricDirectoryEntry metricDirectoryEntry = delegate.getMetricDirectoryEntry(uniformPath,
				historyAccessOption);
		if (metricDirectoryEntry == null) {
			return null;
		}
		// The schema is read with the same option as the entry so that value positions match the
		// entry's arrays.
		MetricDirectorySchema schema = delegate.getMetricDirectorySchema(historyAccessOption);
		return hideMetricsFromDirectoryEntry(metricDirectoryEntry, schema);
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		List<MetricDirectoryEntry> entries = delegate.getMetricDirectoryEntries(uniformPathPrefixes,
				historyAccessOption);
		// One schema read serves the whole list, so every returned entry is filtered by the layout
		// at this access option.
		MetricDirectorySchema schema = delegate.getMetricDirectorySchema(historyAccessOption);
		return hideMetricsFromDirectoryEntries(entries, schema);
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {
		List<TrendIndexBase.TrendEntry<Object[]>> trendEntries = delegate.extractMetricHistory(uniformPath, start,
				end);
		// Every trend value in the range is filtered by the schema as it was at the end commit.
		MetricDirectorySchema schema = delegate.getMetricDirectorySchema(IndexUtils.createReadHistoryAccessOption(end));
		return hideMetricsFromTrendEntries(trendEntries, schema);
	}
}
