/*
 * Presents several metric retrieval strategies as one by asking each in the collection's iteration
 * order and joining their answers. Schemas are merged by appending entries, and the value arrays
 * of directory entries and trend entries are concatenated in that same order. This way, when each
 * strategy's arrays follow its own schema, a column's position in the merged schema matches its
 * position in the merged arrays. Trend histories are aligned on the union of all timestamps. Each
 * strategy's gaps are filled from the previous timestamp, or from its metric directory at the
 * first timestamp.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.BinaryOperator;
import java.util.stream.Stream;

import org.solmerio.engine.index.resource.metrics.TrendIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** See {@link #CombiningMetricRetrievalStrategy(Collection)} */
class CombiningMetricRetrievalStrategy implements IMetricRetrievalStrategy {

	/**
	 * The iteration order of this collection fixes the column order in every merged result. It
	 * also decides which strategy wins in getMetricDirectorySchemaEntry.
	 */
	private final Collection<IMetricRetrievalStrategy> strategies;

	/**
	 * This strategy allows the querying for metrics that appear in multiple
	 * underlying indices. The strategy works by calling each of the given
	 * strategies and merging the results.
	 */
	public CombiningMetricRetrievalStrategy(Collection<IMetricRetrievalStrategy> strategies) {
		this.strategies = strategies;
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess)
			throws StorageException {
		return mergeForEachStrategy(
				strategy -> strategy.getMetricDirectorySchema(historyAccess),
				CombiningMetricRetrievalStrategy::mergeSchema);
	}

	/**
	 * Null on either side counts as no schema, which lets mergeForEachStrategy start from null.
	 * Entries keep first-seen order, all of one before all of two. A name present in both schemas
	 * raises IllegalStateException instead of picking one, so metric names must be unique across
	 * strategies.
	 */
	private static MetricDirectorySchema mergeSchema(MetricDirectorySchema one,
			MetricDirectorySchema two) {
		if (one == null) {
			return two;
		}

		if (two == null) {
			return one;
		}

		LinkedHashMap<String, MetricDirectorySchemaEntry> entriesByName = new LinkedHashMap<>();
		Iterator<MetricDirectorySchemaEntry> entryIter = Stream.of(one, two)
				.map(MetricDirectorySchema::getEntries).flatMap(Collection::stream)
				.iterator();
		while (entryIter.hasNext()) {
			MetricDirectorySchemaEntry schemaEntry = entryIter.next();
			MetricDirectorySchemaEntry previousSchemaEntry = entriesByName.put(schemaEntry.getName(),
					schemaEntry);
			if (previousSchemaEntry != null) {
				throw new IllegalStateException(
						"Got schema entry with same name (%s) in multiple schemas: %s and %s"
								.formatted(schemaEntry.getName(), one, two));
			}
		}

		MetricDirectorySchema schema = new MetricDirectorySchema();
		entriesByName.values().forEach(schema::addEntry);
		return schema;
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		return mergeForEachStrategy(IMetricRetrievalStrategy::getMetricDirectorySchema,
				CombiningMetricRetrievalStrategy::mergeSchema);
	}

	/**
	 * Returns the first non-null entry in strategy order without merging, or null if no strategy
	 * knows the name.
	 */
	@Override
	public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName)
			throws StorageException {
		for (IMetricRetrievalStrategy strategy : strategies) {
			MetricDirectorySchemaEntry schemaEntry = strategy.getMetricDirectorySchemaEntry(metricName);
			if (schemaEntry != null) {
				return schemaEntry;
			}
		}

		return null;
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return mergeForEachStrategy(
				(strategy) -> strategy.getMetricDirectoryEntry(uniformPath, historyAccessOption),
				CombiningMetricRetrievalStrategy::mergeDirectoryEntry);
	}

	/**
	 * Builds a new entry under one's path, with one's values followed by two's; for example,
	 * values [1,2] and [3] give [1,2,3]. Child metrics are united by key. A key found on both
	 * sides gets one's array followed by two's, and a key found on one side only keeps that side's
	 * array.
	 */
	private static MetricDirectoryEntry mergeDirectoryEntry(MetricDirectoryEntry one,
			MetricDirectoryEntry two) {

		if (one == null) {
			return two;
		}

		if (two == null) {
			return one;
		}

		MetricDirectoryEntry result = new MetricDirectoryEntry(one.getUniformPath(),
				MetricRetrievalStrategyUtils.concatArrays(one.getValues(), two.getValues()));
		// Children of one are set first, so the map read next tells which of two's keys already
		// exist and need concatenating.
		one.getChildMetricsMap().forEach(result::setChildMetrics);
		UnmodifiableMap<String, Object[]> map = result.getChildMetricsMap();
		for (Map.Entry<String, Object[]> entry : two.getChildMetricsMap().entrySet()) {
			if (map.containsKey(entry.getKey())) {
				result.setChildMetrics(entry.getKey(),
						MetricRetrievalStrategyUtils.concatArrays(map.get(entry.getKey()),
								entry.getValue()));
			} else {
				result.setChildMetrics(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {

		// Entries from all strategies are merged by uniform path, so a path known to several
		// strategies yields a single entry. The HashMap gives the returned list no particular
		// order.
		Map<String, MetricDirectoryEntry> entryByUniformPath = new HashMap<>();
		for (IMetricRetrievalStrategy strategy : strategies) {
			List<MetricDirectoryEntry> entries = strategy.getMetricDirectoryEntries(uniformPathPrefixes,
					historyAccessOption);
			for (MetricDirectoryEntry entry : entries) {
				entryByUniformPath.merge(entry.getUniformPath(), entry, CombiningMetricRetrievalStrategy::mergeDirectoryEntry);
			}
		}

		return new ArrayList<>(entryByUniformPath.values());
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException {

		// The TreeMap keeps timestamps ascending, which the gap filling depends on. The inner map
		// is keyed by strategy identity, so strategies that are equal but distinct objects still
		// get separate slots.
		NavigableMap<Long, Map<IMetricRetrievalStrategy, Object[]>> trendByTimestampAndStrategy = new TreeMap<>();
		for (IMetricRetrievalStrategy strategy : strategies) {
			List<TrendIndexBase.TrendEntry<Object[]>> trendEntries = strategy.extractMetricHistory(uniformPath, start, end);
			for (TrendIndexBase.TrendEntry<Object[]> trendEntry : trendEntries) {
				long timestamp = trendEntry.getTimestamp();
				trendByTimestampAndStrategy.computeIfAbsent(timestamp, ignored -> new IdentityHashMap<>())
						.put(strategy, trendEntry.getValue());
			}
		}

		// end must be non-null, because its branch name is used for the directory reads that fill
		// a strategy's missing first values.
		return mergeTrends(uniformPath, end.getBranchName(), trendByTimestampAndStrategy);
	}

	private List<TrendIndexBase.TrendEntry<Object[]>> mergeTrends(UniformPath path, String branch, NavigableMap<Long, Map<IMetricRetrievalStrategy, Object[]>> trendByTimestampAndStrategy) throws StorageException {
		List<TrendIndexBase.TrendEntry<Object[]>> result = new ArrayList<>(trendByTimestampAndStrategy.size());

		// Timestamps are visited in ascending order, so by the time one is handled, every strategy
		// already has a slot at each earlier timestamp for lowerEntry to read.
		for (long timestamp : trendByTimestampAndStrategy.keySet()) {
			TrendIndexBase.TrendEntry<Object[]> trendEntry = getMergedTrendEntryForTimestamp(path, branch, trendByTimestampAndStrategy, timestamp);
			result.add(trendEntry);
		}
		return result;
	}

	/**
	 * Concatenates every strategy's values for the timestamp in strategy order. Example with
	 * strategies A and B, where A reports at 10 and 20 and B only at 20: at 10, B's values come
	 * from its directory entry read at timestamp 10, giving A's values then B's directory values.
	 * At 20 the result is A's values then B's.
	 */
	private TrendIndexBase.TrendEntry<Object[]> getMergedTrendEntryForTimestamp(UniformPath path, String branch, NavigableMap<Long, Map<IMetricRetrievalStrategy, Object[]>> trendByTimestampAndStrategy, long timestamp) throws StorageException {
		TrendIndexBase.TrendEntry<Object[]> trendEntry = null;
		for (IMetricRetrievalStrategy strategy : strategies) {
			Object[] metricsForStrategy = getMetricsForStrategyAndTimestamp(path, branch, trendByTimestampAndStrategy, timestamp, strategy);
			trendEntry = mergeTrends(trendEntry, new TrendIndexBase.TrendEntry<>(timestamp, metricsForStrategy));
		}
		return trendEntry;
	}

	/**
	 * Returns the metrics of the strategy at the timestamp. If the strategy has
	 * no trend entry there, the values of the preceding timestamp are used, or,
	 * for the first timestamp, the values read from the metric directory.
	 */
	private static Object[] getMetricsForStrategyAndTimestamp(UniformPath path, String branch,
	                                                          NavigableMap<Long, Map<IMetricRetrievalStrategy, Object[]>> trendByTimestampAndStrategy, long timestamp, IMetricRetrievalStrategy strategy) throws StorageException {
		Map<IMetricRetrievalStrategy, Object[]> metricsPerStrategy = trendByTimestampAndStrategy.get(timestamp);
		Object[] metricsForStrategy = metricsPerStrategy.get(strategy);

		if (metricsForStrategy == null) {
			Map.Entry<Long, Map<IMetricRetrievalStrategy, Object[]>> lowerTrend = trendByTimestampAndStrategy
					.lowerEntry(timestamp);
			if (lowerTrend != null) {
				metricsForStrategy = lowerTrend.getValue().get(strategy);
			} else {
				HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(branch, timestamp);
				MetricDirectoryEntry directoryEntry = strategy.getMetricDirectoryEntry(path, historyAccess);
				if (directoryEntry != null) {
					metricsForStrategy = directoryEntry.getValues();
				} else {
					// Without a directory entry, empty values of the schema's width keep the
					// merged arrays aligned with the merged schema.
					MetricDirectorySchema schema = strategy.getMetricDirectorySchema(historyAccess);
					metricsForStrategy = new Object[schema == null ? 0 : schema.getEntries().size()];
				}
			}
			// Storing the filled value back lets a later gap for the same strategy find it through
			// lowerEntry and carry it forward.
			metricsPerStrategy.put(strategy, metricsForStrategy);
		}
		return metricsForStrategy;
	}

	/**
	 * A null side yields the other unchanged. Otherwise one's timestamp is kept, which equals
	 * two's because both are built for the same timestamp.
	 */
	private static TrendIndexBase.TrendEntry<Object[]> mergeTrends(TrendIndexBase.TrendEntry<Object[]> one, TrendIndexBase.TrendEntry<Object[]> two) {
		if (one == null) {
			return two;
		}
		if (two == null) {
			return one;
		}

		return new TrendIndexBase.TrendEntry<>(one.getTimestamp(),
				MetricRetrievalStrategyUtils.concatArrays(one.getValue(), two.getValue()));
	}

	/**
	 * Folds the strategies' results left to right, starting from null, so the merger always sees
	 * null first. With no strategies the result is null. A StorageException from any strategy
	 * stops the fold.
	 */
	private <T> T mergeForEachStrategy(
            CollectionUtils.FunctionWithException<IMetricRetrievalStrategy, T, StorageException> retriever,
            BinaryOperator<T> merger) throws StorageException {
		T current = null;
		for (IMetricRetrievalStrategy strategy : strategies) {
			T next = retriever.apply(strategy);
			current = merger.apply(current, next);
		}
		return current;
	}

}
