package org.solmerio.engine.index.run.performance;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.index.run.ProcessIdManager;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for {@link GlobalPerformanceIndex} and {@link ProjectPerformanceIndex}.
 */
public abstract class PerformanceIndexBase extends IndexBase {

	/** Aggregation entries are stored under keys starting with this. */
	private static final byte[] AGGREGATE_KEY_PREFIX = { '2' };

	/** Detail entries are stored under keys starting with this. */
	private static final byte[] DETAIL_KEY_PREFIX = { '3' };

	/**
	 * Object used to synchronize addition / aggregation updates.
	 */
	private static final Map<String, Object> AGGREGATE_UPDATE_LOCK = new HashMap<>();

	/** Constructor. */
	protected PerformanceIndexBase(IStore store) {
		// Subclasses differ only in index name and storage options; key layout is defined here.
		super(store);
	}

	/** Record transition to the given state. */
	public void setStateChange(EAnalysisState reachedState) throws StorageException {
		// State change keys are a single byte holding the enum ordinal, so reordering
		// EAnalysisState would change which stored timestamp belongs to which state.
		byte[] key = makeStateChangeKey(reachedState);
		// Only the first transition into a state is recorded; later calls keep the original
		// timestamp.
		if (store.get(key) != null) {
			// we already have a value, so keep old
			return;
		}
		store.put(key, ByteArrayUtils.longToByteArray(System.currentTimeMillis()));
	}

	/** Creates a key for a given state change. */
	private static byte[] makeStateChangeKey(EAnalysisState reachedState) {
		return new byte[] { (byte) reachedState.ordinal() };
	}

	/** Updates the aggregate. */
	public void updateAggregate(PerformanceDetailEntry entry) throws StorageException {
		byte[] key = makeAggregateKey(entry);

		// Use a separate lock per project and trigger.
		Object lock;
		synchronized (AGGREGATE_UPDATE_LOCK) {
			// The shared map is guarded only while looking up the lock; the read-modify-write
			// below then blocks only updates with the same project and trigger string.
			lock = AGGREGATE_UPDATE_LOCK.computeIfAbsent(entry.getProject() + entry.getTrigger(), x -> new Object());
		}

		synchronized (lock) {
			// Deserializing a missing value yields null here, which starts a new aggregate.
			PerformanceAggregateEntry aggregate = StorageUtils.deserialize(store.get(key));
			if (aggregate == null) {
				aggregate = new PerformanceAggregateEntry(entry.getState(), entry.getTrigger());
			}
			aggregate.update(entry);

			store.put(key, StorageUtils.serialize(aggregate));
		}
	}

	/** Returns a key for the aggregate derived from and for the given entry. */
	private static byte[] makeAggregateKey(PerformanceDetailEntry entry) {
		// The key includes the process id, so each process writes its own aggregate;
		// getAllAggregates merges these per trigger and state.
		return ByteArrayUtils.concat(AGGREGATE_KEY_PREFIX, StringUtils.stringToBytes(ProcessIdManager.getProcessId()),
				makeStateChangeKey(entry.getState()), StringUtils.stringToBytes(entry.getTrigger()));
	}

	/** Adds a detailed performance log entry. */
	public void addDetailEntry(PerformanceDetailEntry entry) throws StorageException {
		store.put(makeDetailKey(entry), StorageUtils.serialize(entry));
	}

	/** Returns a key for the given entry. */
	private static byte[] makeDetailKey(PerformanceDetailEntry entry) {
		// Detail keys are prefix, start time and worker, so two entries with the same start time
		// and worker overwrite each other.
		return ByteArrayUtils.concat(DETAIL_KEY_PREFIX, ByteArrayUtils.longToByteArray(entry.getStartTime()),
				StringUtils.stringToBytes(entry.getWorker()));
	}

	/** Returns all aggregates. Aggregates may be spread over multiple entries. */
	public List<PerformanceAggregateEntry> getAllAggregates() throws StorageException {
		Map<String, PerformanceAggregateEntry> result = new HashMap<>();

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				PerformanceAggregateEntry entry = StorageUtils.deserialize(value);
				// Aggregates of different processes with the same trigger and state are combined
				// into one entry.
				String resultKey = entry.getTrigger() + "-" + entry.getState();
				result.merge(resultKey, entry, PerformanceAggregateEntry::merge);
			}
		};

		store.scan(AGGREGATE_KEY_PREFIX, callback);
		// Exceptions in the callback are collected during the scan and rethrown only after it
		// ends.
		callback.throwCaughtException();

		return new ArrayList<>(result.values());
	}

	/** Returns all detailed performance log entries. */
	public List<PerformanceDetailEntry> getAllDetails() throws StorageException {
		ResultListCallback<PerformanceDetailEntry> callback = new ResultListCallback<>();
		store.scan(DETAIL_KEY_PREFIX, callback);
		return callback.getResultOrThrowException();
	}

	/** Returns start times of analysis passes. */
	public Map<EAnalysisState, Long> getStateChangeTimestamps() throws StorageException {
		// Only states that have a recorded timestamp appear in the map.
		Map<EAnalysisState, Long> result = new EnumMap<>(EAnalysisState.class);
		for (EAnalysisState state : EAnalysisState.values()) {
			byte[] value = store.get(makeStateChangeKey(state));
			if (value != null) {
				result.put(state, ByteArrayUtils.byteArrayToLong(value));
			}
		}
		return result;
	}
}
