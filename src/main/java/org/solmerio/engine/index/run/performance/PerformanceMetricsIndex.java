package org.solmerio.engine.index.run.performance;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.index.run.ProcessStatusBase;
import org.solmerio.engine.index.run.SchedulerState;
import org.solmerio.engine.index.run.WorkerStatus;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index to store performance metrics, see {@link PerformanceMetricsEntry}.
 * Each recording is stored under three keys: a ring buffer with one slot per
 * second of the last 60 seconds, a ring buffer with one slot per 5 seconds of
 * the last 3 minutes, and a key per minute that is kept.
 */
@Index(name = "performance-metrics", options = EStorageOption.COMPRESSED)
public class PerformanceMetricsIndex extends IndexBase implements IGlobalIndex {

	/** Per-minute performance metrics that are kept are stored using this prefix. */
	private static final byte[] KEEP_KEY_PREFIX = { 'k' };

	/** Average commits per second measured over this time. */
	private static final int COMMIT_AGGREGATION_INTERVAL_SECONDS = 60;

	/** Mapping from timestamp of a recording to number of completed revisions. */
	private final Map<Long, Integer> startTimeToCompletedRevisions = new HashMap<>();

	/**
	 * Number of revisions completed within the current aggregation period. This
	 * counter is used to accumulate commits without interfering with the current
	 * aggregation based on {@link #startTimeToCompletedRevisions}.
	 */
	private int completedRevisionsSinceLastRecording;

	/**
	 * Last timestamp a reading has been recorded. 0 If none recorded yet. See
	 * {@link #startTimeToCompletedRevisions}.
	 */
	private long lastRecording = 0;

	/** Constructor. */
	public PerformanceMetricsIndex(IStore store) {
		super(store);
	}

	/** Record metrics. */
	public synchronized void recordMetrics(long timestamp, SchedulerState state, Set<String> liveProjects,
			List<WorkerStatus> workerStates) throws StorageException {
		// Revisions counted since the previous call are booked under that call's timestamp; the
		// first call has nothing to book.
		if (lastRecording > 0) {
			startTimeToCompletedRevisions.put(lastRecording, completedRevisionsSinceLastRecording);
		}
		completedRevisionsSinceLastRecording = 0;
		lastRecording = timestamp;

		// remove recordings older than the aggregation interval
		long cutOffTime = timestamp - COMMIT_AGGREGATION_INTERVAL_SECONDS * 1000;
		// Only bookings within the last 60 seconds contribute to the rate.
		startTimeToCompletedRevisions.keySet().removeIf(startTime -> startTime < cutOffTime);

		double schedulerLoad = state.getUtilization();
		double workerLoad = workerStates.stream()
				.filter(Objects::nonNull)
				.mapToDouble(ProcessStatusBase::getUtilization)
				.sum();
		// The sum is divided by the full 60 seconds even when fewer seconds of data exist, so the
		// rate is low shortly after startup.
		double commitsPerSecond = startTimeToCompletedRevisions.values().stream().mapToInt(x -> x).sum()
				/ (double) COMMIT_AGGREGATION_INTERVAL_SECONDS;

		byte[] serialized = StorageUtils.serialize(new PerformanceMetricsEntry(timestamp, schedulerLoad, workerLoad, commitsPerSecond, state.getJobQueueSize(liveProjects)));

		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (byte[] key : determineStorageKeys(timestamp)) {
			keysValues.add(key, serialized);
		}
		store.put(keysValues);
	}

	/** Determines keys under which results are stored. */
	private static List<byte[]> determineStorageKeys(long timestamp) {
		// Rounds to the nearest second; e.g. 12_345_678 ms becomes 12_346 s.
		long roundedToSeconds = (timestamp + 500) / 1000;

		// The slot is second mod 60, so each slot is overwritten once a minute; for 12_346 s the
		// slot is 46.
		byte[] oneSecondBufferKey = new byte[] { 'r', '1', (byte) (roundedToSeconds % 60) };
		// Five-second slots over three minutes give 36 slots; 12_346 mod 180 is 106, divided by 5
		// gives slot 21.
		byte[] fiveSecondBufferKey = new byte[] { 'r', '5', (byte) (roundedToSeconds % 180 / 5) };
		// The minute key is the second truncated to the minute in milliseconds; 12_346 s gives
		// 12_300_000, so later recordings in the same minute overwrite it.
		byte[] keepKey = ByteArrayUtils.concat(KEEP_KEY_PREFIX,
				ByteArrayUtils.longToByteArray((roundedToSeconds - (roundedToSeconds % 60)) * 1000));

		return Arrays.asList(oneSecondBufferKey, fiveSecondBufferKey, keepKey);
	}

	/**
	 * Returns the metrics recorded at or after the given start time, sorted by
	 * timestamp and without duplicate timestamps.
	 */
	public List<PerformanceMetricsEntry> getMetricsTrend(long startTime) throws StorageException {
		ResultListCallback<PerformanceMetricsEntry> callback = new ResultListCallback<>();
		// The scan starts at the minute key of the start time, which only works while
		// longToByteArray bytes sort in numeric order.
		store.scan(ByteArrayUtils.concat(KEEP_KEY_PREFIX, ByteArrayUtils.longToByteArray(startTime)), null, callback);
		Set<Long> seenTimestamp = new HashSet<>();
		// The filter drops entries before the start time and repeated timestamps; the first one
		// seen is kept.
		return callback.getResultOrThrowException().stream().filter(entry -> {
			// only report results within the reading window and skip duplicates (and
			// thus overwrites)
			return entry.getTimestamp() >= startTime && seenTimestamp.add(entry.getTimestamp());
		}).sorted(Comparator.comparing(PerformanceMetricsEntry::getTimestamp)).collect(Collectors.toList());
	}

	/**
	 * Count one completed revision. Used to determine commits per second at any
	 * point in time.
	 */
	public synchronized void reportCompletedRevision() {
		// The count is booked when the next recording happens.
		completedRevisionsSinceLastRecording++;
	}
}
