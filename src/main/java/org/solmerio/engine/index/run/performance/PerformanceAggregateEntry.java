package org.solmerio.engine.index.run.performance;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Entry class to store aggregated performance data.
 */
public class PerformanceAggregateEntry implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The analysis state. */
	private final EAnalysisState state;

	/** The trigger. */
	private final String trigger;

	/** Number of executions. */
	private long executionCount;

	/** Minimum, maximum, and summed up duration of analyses in milliseconds. */
	private final LongRange durationMillis = new LongRange();

	/*
	 * Minimum, maximum, and summed up maximum memory usage of analyses in bytes.
	 */
	private final LongRange maxMemoryBytes = new LongRange();

	/** Minimum, maximum, and summed up storage calls. */
	private final LongRange storageCalls = new LongRange();

	/** Minimum, maximum, and summed up storage time in milliseconds. */
	private final LongRange storageTimeMillis = new LongRange();

	/**
	 * Sectioned wise minimum, maximum, and summed up times in milliseconds for
	 * detailed performance logging.
	 */
	private final LinkedHashMap<String, LongRange> sectionTimeMillis = new LinkedHashMap<>();

	/**
	 * Map from store ID to operations to statistics of store access (for detailed
	 * performance logging).
	 */
	private Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> storageOperationStatistics;

	/** Constructor. */
	public PerformanceAggregateEntry(EAnalysisState state, String trigger) {
		this.state = state;
		this.trigger = trigger;
	}

	/** Updates this aggregated entry with the details. */
	public void update(PerformanceDetailEntry entry) {
		// Each detail entry counts as one execution; the ranges then receive the same entry's
		// values so count and sums stay consistent.
		executionCount += 1;
		durationMillis.update(entry.getDurationMillis());
		maxMemoryBytes.update(entry.getMaxMemoryBytes());
		storageCalls.update(entry.getStorageCalls());
		storageTimeMillis.update(entry.getStorageTimeMillis());
		for (Entry<String, Long> sectionEntry : entry.getSectionTimeMillis().entrySet()) {
			// Sections are created on first sight and keep insertion order, so a section missing
			// from some entries has a smaller sum and execution-independent min and max.
			sectionTimeMillis.computeIfAbsent(sectionEntry.getKey(), key -> new LongRange())
					.update(sectionEntry.getValue());
		}
		mergeStorageOperationStatistics(entry.getStoreOperationStatisticsByStore());
	}

	/**
	 * Merges the given statistics of store accesses into this entry. If this entry
	 * has no statistics yet, the given ones are taken over.
	 */
	private void mergeStorageOperationStatistics(
			Map<String, Map<EStoreOperation, StoreOperationStatistics>> newStoreStatistics) {
		// The first non-null statistics map is adopted as is, not copied, so later merges modify
		// that same map instance.
		if (getStorageOperationStatistics() == null && newStoreStatistics != null) {
			storageOperationStatistics = newStoreStatistics;
		} else if (getStorageOperationStatistics() != null && newStoreStatistics != null) {
			// Null incoming statistics leave the existing ones unchanged.
			aggregateStoreStatistics(newStoreStatistics);
		}
	}

	/** Aggregates the given statistics into the existing statistics. */
	private void aggregateStoreStatistics(
			Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> newStoreStatistics) {
		for (var statisticEntry : newStoreStatistics.entrySet()) {
			// Per store, operations are merged individually; a store or operation seen for the
			// first time is inserted with the incoming statistics object.
			getStorageOperationStatistics().merge(statisticEntry.getKey(), statisticEntry.getValue(),
					(oldValue, newValue) -> {
						for (var operationStatistic : newValue.entrySet()) {
							oldValue.merge(operationStatistic.getKey(), operationStatistic.getValue(),
									(oldStat, newStat) -> oldStat.aggregate(newStat));
						}
						return oldValue;
					});
		}
	}

	/** Merges the given entries. */
	public static PerformanceAggregateEntry merge(PerformanceAggregateEntry entry1, PerformanceAggregateEntry entry2) {
		// Merging only makes sense for the same state and trigger; the result takes both from the
		// first entry.
		CCSMAssert.isTrue(entry1.getState() == entry2.getState(), "States must match!");
		CCSMAssert.isTrue(entry1.getTrigger().equals(entry2.getTrigger()), "Triggers must match!");
		PerformanceAggregateEntry result = new PerformanceAggregateEntry(entry1.getState(), entry1.getTrigger());

		// Both inputs are merged into a fresh entry; entry1's statistics map may still be adopted
		// by reference and then extended with entry2's.
		result.merge(entry1);
		result.merge(entry2);

		return result;
	}

	/** Merges the given entry into this entry. */
	private void merge(PerformanceAggregateEntry entry) {
		executionCount += entry.getExecutionCount();
		durationMillis.merge(entry.durationMillis);
		maxMemoryBytes.merge(entry.maxMemoryBytes);
		storageCalls.merge(entry.storageCalls);
		storageTimeMillis.merge(entry.storageTimeMillis);
		for (var sectionEntry : entry.getSectionTimeMillis().entrySet()) {
			sectionTimeMillis.computeIfAbsent(sectionEntry.getKey(), key -> new LongRange()).merge(sectionEntry.getValue());
		}
		mergeStorageOperationStatistics(entry.getStorageOperationStatistics());
	}

	public EAnalysisState getState() {
		return state;
	}

	public String getTrigger() {
		return trigger;
	}

	public long getExecutionCount() {
		return executionCount;
	}

	public LongRange getDurationMillis() {
		return durationMillis;
	}

	public LongRange getMaxMemoryBytes() {
		return maxMemoryBytes;
	}

	public LongRange getStorageCalls() {
		return storageCalls;
	}

	public LongRange getStorageTimeMillis() {
		return storageTimeMillis;
	}

	public Map<String, LongRange> getSectionTimeMillis() {
		return sectionTimeMillis;
	}

	public Map<String, Map<EStoreOperation, StoreOperationStatistics>> getStorageOperationStatistics() {
		return storageOperationStatistics;
	}

	/** Container class for a long range. */
	public static class LongRange implements Serializable {

		/** Version for Java serialization. */
		private static final long serialVersionUID = 1L;

		/** Minimum. */
		private long min = Long.MAX_VALUE;

		/** Maximum. */
		private long max = Long.MIN_VALUE;

		/** Aggregated value. */
		private long sum = 0;

		/** Updates this range with the given value. */
		public void update(long value) {
			// Starting from min = Long.MAX_VALUE and max = Long.MIN_VALUE, the first update sets
			// both to the value; e.g. updates 5 and 3 give min 3, max 5, sum 8.
			min = Math.min(min, value);
			max = Math.max(max, value);
			sum += value;
		}

		/** Merges the given range into this. */
		public void merge(LongRange range) {
			// An empty range keeps its sentinels, so merging it changes nothing; merging into an
			// empty range copies the other one.
			min = Math.min(min, range.min);
			max = Math.max(max, range.max);
			sum += range.sum;
		}

		/**
		 * Returns Long.MAX_VALUE if no value was recorded.
		 */
		public long getMin() {
			return min;
		}

		/**
		 * Returns Long.MIN_VALUE if no value was recorded.
		 */
		public long getMax() {
			return max;
		}

		public long getSum() {
			return sum;
		}
	}
}
