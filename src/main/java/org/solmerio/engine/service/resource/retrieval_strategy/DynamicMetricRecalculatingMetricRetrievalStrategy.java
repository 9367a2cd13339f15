/*
 * Wraps another metric retrieval strategy and, after each directory or trend read, runs the
 * dynamic metric computations declared in the schema over every returned value array. Schema
 * queries pass straight through to the delegate. The schema used for recalculation is read at the
 * same history point as the data, or at the end commit for trends. The entries and trend entries
 * returned are the delegate's own objects, so whatever the computations write into their arrays is
 * what the caller receives.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.solmerio.engine.index.configuration.analyses.IDynamicMetricComputation;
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
 * Recalculates the dynamic metrics of the metric values retrieved from the
 * delegate strategy.
 */
public class DynamicMetricRecalculatingMetricRetrievalStrategy
		implements IMetricRetrievalStrategy {

	private final IMetricRetrievalStrategy delegate;

	public DynamicMetricRecalculatingMetricRetrievalStrategy(
			IMetricRetrievalStrategy delegate) {
		this.delegate = delegate;
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(
			HistoryAccessOption historyAccess) throws StorageException {
		return delegate.getMetricDirectorySchema(historyAccess);
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema()
			throws StorageException {
		return delegate.getMetricDirectorySchema();
	}

	@Override
	public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(
			String metricName) throws StorageException {
		return delegate.getMetricDirectorySchemaEntry(metricName);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// A missing entry is returned as null before any schema is read.
		MetricDirectoryEntry entry = delegate.getMetricDirectoryEntry(uniformPath, historyAccessOption);
		if (entry == null) {
			return null;
		}

		// The schema is read at the same history point as the entry, so the computations come from
		// the schema of that version.
		MetricDirectorySchema schema = this
				.getMetricDirectorySchema(historyAccessOption);
		recalculateDynamicMetrics(List.of(entry), schema);
		return entry;
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(
			List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		List<MetricDirectoryEntry> entries = delegate
				.getMetricDirectoryEntries(uniformPathPrefixes, historyAccessOption);

		MetricDirectorySchema schema = this
				.getMetricDirectorySchema(historyAccessOption);

		recalculateDynamicMetrics(entries, schema);

		return entries;
	}

	private static void recalculateDynamicMetrics(Collection<MetricDirectoryEntry> entries,
			MetricDirectorySchema schema) {
		Consumer<Object[]> recalculateDynamicMetrics = getDynamicMetricCalculator(
				schema);
		// Each entry contributes its own values, skipped when null, plus every child's array. All
		// of them go through the same list of computations.
		entries.stream().flatMap(DynamicMetricRecalculatingMetricRetrievalStrategy::getMetricsStream)
				.forEach(recalculateDynamicMetrics);
	}
	
	private static Stream<Object[]> getMetricsStream(MetricDirectoryEntry entry) {
		return Stream.concat(Stream.ofNullable(entry.getValues()), entry.getChildMetricsMap().values().stream());
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end)
			throws StorageException {

		List<TrendIndexBase.TrendEntry<Object[]>> trendEntries = delegate.extractMetricHistory(uniformPath, start, end);
		// The schema read is skipped when the delegate returns no history.
		if (!trendEntries.isEmpty()) {
			// A single schema, read at the end commit, is applied to every trend entry, including
			// earlier ones.
			MetricDirectorySchema schema = this
					.getMetricDirectorySchema(IndexUtils.createReadHistoryAccessOption(end));
			Consumer<Object[]> dynamicMetricCalculator = getDynamicMetricCalculator(
					schema);
			for (TrendIndexBase.TrendEntry<Object[]> trendEntry : trendEntries) {
				dynamicMetricCalculator.accept(trendEntry.value());
			}
		}
		return trendEntries;

	}

	/**
	 * Collects, in schema order, the computations of those schema entries that declare one. The
	 * returned consumer applies all of them to a single array and passes the whole schema to each.
	 */
	private static Consumer<Object[]> getDynamicMetricCalculator(
			MetricDirectorySchema schema) {
		List<IDynamicMetricComputation> dynamicMetricComputations = new ArrayList<>();
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			entry.getDynamicMetricComputation().ifPresent(dynamicMetricComputations::add);
		}
		return metrics -> dynamicMetricComputations
				.forEach(computation -> computation.generateValue(metrics, schema));
	}

}
