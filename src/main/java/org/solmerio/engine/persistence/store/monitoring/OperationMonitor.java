package org.solmerio.engine.persistence.store.monitoring;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Monitors a specific type of operation on a {@link IStore}. */
public class OperationMonitor {

	/** Interface called for slow operations. */
	@FunctionalInterface
	public interface ISlowOperationReporter {

		/** Dummy reporter that just does nothing. */
		ISlowOperationReporter EMPTY = (name, storeName, nanos, count) -> {
		};

		/**
		 * Called for slow operations.
		 *
		 * @param name      The operation name.
		 * @param storeName The name of the store.
		 * @param nanos     The time taken for the operation.
		 * @param count     Number of keys involved.
		 */
		void report(String name, String storeName, long nanos, int count);
	}

	/** Maximum number for reported location counts. */
	private static final int MAX_REPORTED_OPERATION_COUNTS = 10;

	/**
	 * Label passed to the slow-operation reporter and matched against the location-count names
	 * from MonitoringToggle.
	 */
	private final String name;
	private final long slowThresholdNanos;
	private final ISlowOperationReporter slowOperationReporter;

	/**
	 * Atomic because reportOperation runs without a lock on every thread that uses a monitored
	 * store.
	 */
	private final AtomicLong operationCount = new AtomicLong();
	private final AtomicLong keyCount = new AtomicLong();
	private final AtomicLong timeSumNanos = new AtomicLong();

	/** Time at which {@link #reset()} was last called. */
	private long resetTimeNanos;

	/** Counts calls by location if enabled. May be <code>null</code>. */
	private final CounterSet<String> locationCounts;

	/** Constructor. */
	public OperationMonitor(String name, long slowThresholdNanos, ISlowOperationReporter slowOperationReporter) {
		this.name = name;
		this.slowThresholdNanos = slowThresholdNanos;
		this.slowOperationReporter = slowOperationReporter;
		if (MonitoringToggle.MONITORS_WITH_LOCATION_COUNTS.contains(name)) {
			this.locationCounts = new CounterSet<>();
		} else {
			this.locationCounts = null;
		}
		// Starts the first measurement span at construction, so the first rates cover the time
		// since this monitor was created.
		reset();
	}

	/** Resets all data. */
	public void reset() {
		operationCount.set(0);
		keyCount.set(0);
		timeSumNanos.set(0);
		resetTimeNanos = System.nanoTime();
	}

	/** Reports an operation. */
	public void reportOperation(long startNanos, int keyCount, String storeName) {
		// Elapsed time since the caller's start, so it includes the whole delegated store call.
		long nanos = System.nanoTime() - startNanos;

		timeSumNanos.addAndGet(nanos);
		operationCount.incrementAndGet();
		this.keyCount.addAndGet(keyCount);

		// Strictly greater: an operation taking exactly the threshold is not reported. The
		// reporter runs on the calling thread.
		if (nanos > slowThresholdNanos) {
			slowOperationReporter.report(name, storeName, nanos, keyCount);
		}

		if (locationCounts != null) {
			// Same lock as the report-and-clear in reportLocationCountsToStdErrAndReset, so no
			// count is added while the set is being printed or cleared.
			synchronized (locationCounts) {
				// The key is the store name plus the full current stack, so calls from the same
				// code path and store add up to one entry.
				locationCounts.inc("Store " + storeName + ": \n" + StringUtils.obtainStackTrace(new RuntimeException()));
			}
		}
	}

	/**
	 * Determines the rates and then resets all data.
	 */
	public OperationRates determineRatesAndReset() {
		// Location counts are printed and cleared before the rates are taken.
		if (locationCounts != null) {
			reportLocationCountsToStdErrAndReset();
		}
		long durationNanos = System.nanoTime() - resetTimeNanos;

		OperationRates result = new OperationRates(name, operationCount.get(), keyCount.get(), timeSumNanos.get(),
				durationNanos);

		// Reset only after the snapshot, so the next span starts here.
		reset();

		return result;
	}

	/**
	 * Reports top X location counts and then resets. This method may only be called
	 * if location counting is enabled, as signaled to the constructor.
	 */
	private void reportLocationCountsToStdErrAndReset() {
		synchronized (locationCounts) {
			System.err.println("Storage call location counts for " + name + ":");
			// Prints at most MAX_REPORTED_OPERATION_COUNTS entries, most frequent first.
			locationCounts.getKeysByValueDescending().stream().limit(MAX_REPORTED_OPERATION_COUNTS)
					.forEach(k -> System.err.println(locationCounts.getValue(k) + " times: \n" + k));
			locationCounts.clear();
		}
	}

	/**
	 * Data object containing the rates for an operation within a certain time
	 * span.
	 */
	@IndexValueClass
	public static class OperationRates implements Serializable {

		/** Serialization ID. */
		private static final long serialVersionUID = 1L;

		/**
		 * The average time spend on this operation in seconds. <code>0</code> if there
		 * were no operations.
		 */
		private final double averageOperationSeconds;

		/** The average number of operations per second. */
		private final double operationsPerSecond;

		/**
		 * The average number of keys per second, meaning if an operation processes more
		 * than one key it is counted for all keys.
		 */
		private final double keysPerSecond;

		/** Operation name. */
		private final String name;

		/**
		 * Constructor.
		 *
		 * @param durationNanos the length of the time-span of this data in nano-seconds
		 */
		public OperationRates(String name, long operationCount, long keyCount, long timeSumNanos, long durationNanos) {
			this.name = name;
			// Avoids dividing by zero. Otherwise the average is the total time over the count,
			// e.g. 30_000_000 ns over 3 ops gives 0.01 s.
			if (operationCount == 0) {
				averageOperationSeconds = 0;
			} else {
				averageOperationSeconds = nanosToSeconds(timeSumNanos) / operationCount;
			}
			// A zero-length span yields zero rates instead of a division by zero.
			if (durationNanos == 0) {
				operationsPerSecond = 0;
				keysPerSecond = 0;
			} else {
				// Example: 50 ops over 2_000_000_000 ns gives 25 ops/sec.
				operationsPerSecond = operationCount / nanosToSeconds(durationNanos);
				keysPerSecond = keyCount / nanosToSeconds(durationNanos);
			}
		}

		/** Converts nanos to seconds. */
		private static double nanosToSeconds(long nanos) {
			// The D suffix forces floating-point division. With integer division, 500_000_000 ns
			// would become 0 instead of 0.5 s.
			return nanos / 1000000000D;
		}

		/**
		 * Returns operation name.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Returns the average number of operations per second.
		 */
		public double getOperationsPerSecond() {
			return operationsPerSecond;
		}

		/**
		 * Returns the number of keys processed per second, meaning if an operation
		 * processes more than one key it is counted for all keys.
		 */
		public double getKeysPerSecond() {
			return keysPerSecond;
		}

		/** Returns the average time spend on this operation in seconds. */
		public double getAverageOperationSeconds() {
			return averageOperationSeconds;
		}

		@Override
		public String toString() {
			return name + ": ops/sec: " + operationsPerSecond + ", key/sec: " + keysPerSecond + ", avg sec: "
					+ averageOperationSeconds;
		}

	}
}
