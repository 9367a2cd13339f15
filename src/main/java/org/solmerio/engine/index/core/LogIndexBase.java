package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Some utilities for building an index which supports log entries.
 * 
 * <p>
 * This also includes a mechanism for limiting the number of retained log
 * entries using {@link #purge(int)}.
 */
public abstract class LogIndexBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends IndexBase implements IRollbackableIndex {

	/** Key used for log level frequencies. */
	private static final byte[] FREQUENCIES_KEY = { -1 };

	/** Lock to make sure we are thread safe. */
	private static final String LOCK_NAME = "lock";

	/** Storage prefix for detailed log entries. */
	private static final byte[] DETAIL_PARTITION_PREFIX = ByteArrayUtils.longToByteArray(4L);

	/** The prefixes for storing log entries for different log levels. */
	public static enum EIndexLogLevel {

		/** Info. */
		INFO(1),

		/** Warning. */
		WARN(2),

		/** Error. */
		ERROR(3);

		/** The prefix for the log entries. */
		private final byte[] storagePrefix;

		/** Constructor. */
		private EIndexLogLevel(int prefixValue) {
			// Each level gets a distinct one-byte prefix, so entries of different levels never
			// share a key.
			storagePrefix = new byte[] { (byte) prefixValue };
		}

		/** Returns the map to use for the given log entry. */
		public static EIndexLogLevel fromLogEntry(ShortLogEntryBase entry) {
			// Errors take precedence over warnings; an entry with both is filed under ERROR.
			if (entry.getErrorCount() > 0) {
				return ERROR;
			}
			if (entry.getWarningCount() > 0) {
				return WARN;
			}

			return INFO;
		}
	}

	/** @see LogIndexBase */
	public LogIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Counter for each log level. The order is by ordinal of the
	 * {@link EIndexLogLevel}.
	 */
	public int[] getLogLevelFrequencies() throws StorageException {
		byte[] value = store.get(FREQUENCIES_KEY);
		if (value == null) {
			// Without stored counts, every level starts at zero.
			return new int[EIndexLogLevel.values().length];
		}
		return (int[]) StorageUtils.deserialize(value);
	}

	/**
	 * Inserts some log entry. The timestamp of the <code>shortLog</code> will be
	 * adjusted if necessary to be unique. The <code>detailedLog</code> gets the
	 * same (adjusted) timestamp.
	 */
	public void insertLog(SHORT_LOG_ENTRY shortLog, DETAILED_LOG_ENTRY detailedLog) throws StorageException {
		insertEntryWithTimeAdjustment(shortLog);
		if (detailedLog == null) {
			return;
		}
		// Must run after the short entry is inserted, as only then is the adjusted timestamp
		// known.
		detailedLog.setTimestamp(shortLog.getTimestamp());
		byte[] key = makeTimestampKey(DETAIL_PARTITION_PREFIX, detailedLog.getTimestamp());
		store.put(key, StorageUtils.serialize(detailedLog));
	}

	/** Create a timestamp key from the given entry and timestamp. */
	private static byte[] makeTimestampKey(EIndexLogLevel logLevel, long timestamp) {
		return makeTimestampKey(logLevel.storagePrefix, timestamp);
	}

	/** Create a timestamp key for the given prefix and timestamp. */
	private static byte[] makeTimestampKey(byte[] keyPrefix, long timestamp) {
		return ByteArrayUtils.concat(keyPrefix, ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Insert a short log entry. Also adjust its timestamp to be unique within the
	 * current index.
	 */
	private void insertEntryWithTimeAdjustment(SHORT_LOG_ENTRY shortLog) throws StorageException {
		// The probe, the read-modify-write of the frequencies and the put must run under the lock,
		// or two inserts could pick the same timestamp or lose a count.
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			long timestamp = shortLog.getTimestamp();
			// The timestamp is probed against every level, so it is unique across all levels. That
			// lets the detailed entry be keyed by timestamp alone. Example: if 1000 is taken in
			// WARN, an INFO entry at 1000 is stored at 1001.
			while (true) {
				final long tempTimestamp = timestamp;
				List<byte[]> keysToCheck = CollectionUtils.map(EIndexLogLevel.values(),
						level -> makeTimestampKey(level, tempTimestamp));
				if (CollectionUtils.allMatch(store.get(keysToCheck), Objects::isNull)) {
					break;
				}

				timestamp++;
			}
			shortLog.setTimestamp(timestamp);

			EIndexLogLevel level = EIndexLogLevel.fromLogEntry(shortLog);
			int[] frequencies = getLogLevelFrequencies();
			frequencies[level.ordinal()]++;

			PairList<byte[], byte[]> values = PairList.from(makeTimestampKey(level, timestamp),
					StorageUtils.serialize(shortLog));
			values.add(FREQUENCIES_KEY, StorageUtils.serialize(frequencies));
			// Entry and updated frequencies are written in one call.
			store.put(values);
		} finally {
			lock.unlock();
		}
	}

	/** Obtain the detailed log belonging to the given timestamp. */
	@SuppressWarnings("unchecked")
	public DETAILED_LOG_ENTRY getDetailedLog(long timestamp) throws StorageException {
		byte[] bytes = store.get(makeTimestampKey(DETAIL_PARTITION_PREFIX, timestamp));
		return (DETAILED_LOG_ENTRY) StorageUtils.deserialize(bytes);
	}

	/**
	 * Remove all contents and metadata from this index.
	 * 
	 * @throws StorageException
	 */
	public void clearAll() throws StorageException {
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			// This also removes the stored frequencies, so counts start at zero again.
			StorageUtils.clearStore(store);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the short log entries of the given <code>level</code> whose keys
	 * lie between <code>startTimestamp</code> and <code>endTimestamp</code>,
	 * sorted.
	 */
	public List<SHORT_LOG_ENTRY> getEntries(EIndexLogLevel level, long startTimestamp, long endTimestamp)
			throws StorageException {
		ResultListCallback<SHORT_LOG_ENTRY> callback = new ResultListCallback<>();
		byte[] startKey = makeTimestampKey(level.storagePrefix, startTimestamp);
		byte[] endKey = makeTimestampKey(level.storagePrefix, endTimestamp);
		store.scan(startKey, endKey, callback);
		List<SHORT_LOG_ENTRY> result = callback.getResultOrThrowException();
		// Results are sorted by the entries' natural order, independent of scan order.
		Collections.sort(result);
		return result;
	}

	/**
	 * For each log level in the index, retain at most the newest
	 * <code>retainCount</code> entries (both short and detailed).
	 */
	public void purge(int retainCount) throws StorageException {
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			int[] newFrequencies = new int[ELogLevel.values().length];
			for (EIndexLogLevel level : EIndexLogLevel.values()) {
				newFrequencies[level.ordinal()] = purge(StorageUtils.listKeysStartingWith(level.storagePrefix, store),
						retainCount);
			}
			store.put(FREQUENCIES_KEY, StorageUtils.serialize(newFrequencies));
		} finally {
			lock.unlock();
		}
	}

	/** Purge a single level. Return the new frequency. */
	private int purge(List<byte[]> keys, int threshold) throws StorageException {
		if (keys.size() <= threshold) {
			return keys.size();
		}

		// Keeps the last threshold keys of the list and removes the leading ones. Example: 10 keys
		// with threshold 3 remove 7.
		List<byte[]> shortEntryKeysToRemove = keys.subList(0, keys.size() - threshold);
		List<byte[]> keysToRemove = new ArrayList<>(shortEntryKeysToRemove);

		for (byte[] key : shortEntryKeysToRemove) {
			// The detailed entry shares the short entry's timestamp, so it is removed along with
			// it.
			byte[] detailEntryKey = makeTimestampKey(DETAIL_PARTITION_PREFIX, getTimestampFromKey(key));
			keysToRemove.add(detailEntryKey);
		}

		store.remove(keysToRemove);

		return threshold;
	}

	/** Returns timestamp from a log storage key. */
	private static long getTimestampFromKey(byte[] key) {
		// Short keys have a one-byte prefix and detailed keys an eight-byte one; both end in the
		// eight timestamp bytes, so this works for either.
		byte[] timestampPart = Arrays.copyOfRange(key, key.length - Long.BYTES, key.length);
		return ByteArrayUtils.byteArrayToLong(timestampPart);
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) {
		// Nothing to do.
	}

}
