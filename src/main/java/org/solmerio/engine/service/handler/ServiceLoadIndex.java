package org.solmerio.engine.service.handler;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Persists service load data.
 * 
 */
@Index(name = ServiceLoadIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class ServiceLoadIndex extends IndexBase implements IGlobalIndex {

	/** The name of the underlying store */
	public static final String INDEX_NAME = "service-load";

	/** Constructor */
	public ServiceLoadIndex(IStore store) {
		super(store);
	}

	/** Returns the data since the given date. */
	public List<ServiceLoadEntry> getLoadEntriesSince(long timestamp) throws StorageException {
		ResultListCallback<ServiceLoadEntry> callback = new ResultListCallback<>();
		// Keys are hour numbers as byte arrays, so scanning from the start hour with no end
		// returns every later hour, including the one containing the timestamp.
		store.scan(makeHourKey(timestamp), null, callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * Returns the key for the hour of the given timestamp. We use our own
	 * date format here to allow for scanning.
	 */
	private static byte[] makeHourKey(long timestamp) {
		long hours = timestamp / 3600000L;
		return ByteArrayUtils.longToByteArray(hours);
	}

	/** Records the current service call counts. */
	public void updateServiceCalls(long currentTimeMillis, int serviceCallCount) throws StorageException {
		byte[] key = makeHourKey(currentTimeMillis);
		// Read, modify and write must not interleave, or two updates to the same hour would lose
		// one count.
		Lock lock = store.obtainLock("update");
		try {
			lock.lock();

			byte[] value = store.get(key);
			ServiceLoadEntry entry = null;
			// The first update in an hour creates the entry; later ones add to the stored one.
			if (value == null) {
				entry = new ServiceLoadEntry(currentTimeMillis);
			} else {
				entry = (ServiceLoadEntry) StorageUtils.deserialize(value);
			}

			entry.addServiceCallsForMinute(serviceCallCount);

			store.put(key, StorageUtils.serialize(entry));

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Service load entry
	 */
	public static class ServiceLoadEntry implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1;

		private final long timestamp;
		private int sumServiceCalls = 0;
		private int maxServiceCalls = 0;

		public ServiceLoadEntry(long timestamp) {
			// Rounded down to the full hour, e.g. 5400000 becomes 3600000, matching the hour key.
			this.timestamp = timestamp / 3600000L * 3600000L;
		}

		/** Adds the service calls of one minute. */
		public void addServiceCallsForMinute(int serviceCalls) {
			// Called once per persister run, so one call stands for roughly one minute's count.
			sumServiceCalls += serviceCalls;
			maxServiceCalls = Math.max(maxServiceCalls, serviceCalls);
		}

		/** The timestamp entry applies to */
		public long getTimestamp() {
			return timestamp;
		}

		/** The sum of service calls within this hour. */
		public int getSumServiceCalls() {
			return sumServiceCalls;
		}

		/** The maximum service calls within one minute of this hour. */
		public int getMaxServiceCalls() {
			return maxServiceCalls;
		}
	}

}
