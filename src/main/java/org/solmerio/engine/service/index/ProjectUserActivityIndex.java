package org.solmerio.engine.service.index;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index that records user activity in projects. This index only aggregates data per day, and all usernames are
 * hashed.
 */
@Index(name = ProjectUserActivityIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ProjectUserActivityIndex extends IndexBase implements IGlobalIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "project-user-activity";

	/** A separator for keys */
	private static final byte[] SEPARATOR = new byte[] { 0 };

	/** Constructor. */
	public ProjectUserActivityIndex(IStore store) {
		super(store);
	}

	/**
	 * Report that users were active in the given project at the given time (in epoch milliseconds).
	 */
	public void recordActivity(String project, Collection<String> usernames, long timestamp) throws StorageException {
		// Every timestamp on the same UTC day maps to the same key, so a project has at most one
		// stored set per day. For example, 1,000,000,000 ms and 1,050,000,000 ms both truncate to
		// day start 950,400,000 ms.
		long timestampAtStartOfDay = truncateToStartOfDay(Instant.ofEpochMilli(timestamp));
		byte[] key = makeKey(timestampAtStartOfDay, project);
		// The lock is per project name and spans the read, merge and write. Without it, two
		// concurrent calls could each read the old set and one call's users would be lost.
		Lock lock = store.obtainLock(project);
		try {
			lock.lock();
			HashSet<String> value = deserialize(store.get(key));
			value.addAll(anonymize(usernames));
			store.put(key, StorageUtils.serialize(value));
		} finally {
			lock.unlock();
		}
	}

	/** Anonymize usernames. */
	private static Collection<String> anonymize(Collection<String> usernames) {
		// Only MD5 digests are stored, so raw usernames never reach the store. Any lookup or
		// exclusion must hash its input the same way.
		return CollectionUtils.map(usernames, Digester::createMD5Digest);
	}

	/** Create the byte array key for the given project and timestamp. */
	private static byte[] makeKey(long timestamp, String project) {
		// The key is the project bytes, a zero byte, then the timestamp as a long. Keys of one
		// project sort together and then by timestamp, which is what the range scan relies on.
		return ByteArrayUtils.concat(StringUtils.stringToBytes(project), SEPARATOR,
				ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Truncates the given instant to the start of day. */
	private static long truncateToStartOfDay(Instant timestamp) {
		return timestamp.truncatedTo(ChronoUnit.DAYS).toEpochMilli();
	}

	/**
	 * Returns the number of unique users across the given projects in the given interval. Unique users are not
	 * double-counted across different projects.
	 */
	public Integer getNumberOfUniqueUsers(List<String> projects, Instant startTimestamp, Instant endTimestamp,
			Set<String> excludedUsers) throws StorageException {
		Set<String> uniqueUsers = new HashSet<>();
		for (String project : projects) {
			uniqueUsers.addAll(getUniqueUsers(project, startTimestamp, endTimestamp));
		}

		// Exclusions are hashed first because the stored entries are digests.
		uniqueUsers.removeAll(anonymize(excludedUsers));

		return uniqueUsers.size();
	}

	/** Returns the set of unique users for the given project and time period. */
	public Set<String> getUniqueUsers(String project, Instant startTimestamp, Instant endTimestamp)
			throws StorageException {
		byte[] startKey = makeKey(truncateToStartOfDay(startTimestamp), project);
		// Subtracting 1 ms from the end day's start makes the end day exclusive. For example,
		// start and end on the same day give an empty range.
		byte[] endKey = makeKey(truncateToStartOfDay(endTimestamp) - 1, project);

		ResultListCallback<HashSet<String>> callback = new ResultListCallback<>();
		store.scan(startKey, endKey, callback);
		return CollectionUtils.unionSetAll(callback.getResultOrThrowException());
	}

	/**
	 * De-serializes the value of an entry into the correct type, handling the case when no value exists by creating an
	 * empty set.
	 */
	@SuppressWarnings("unchecked")
	private static HashSet<String> deserialize(byte[] valueBytes) throws StorageException {
		// A missing key means no activity has been recorded yet for that day, so it is treated as
		// an empty set.
		if (valueBytes == null) {
			return new HashSet<>();
		}
		return (HashSet<String>) StorageUtils.deserialize(valueBytes);
	}

	/** Purges entries older than the given threshold timestamp. */
	public void purgeEntriesOlderThan(Instant thresholdTimestamp) throws StorageException {
		List<byte[]> keys = StorageUtils.listKeys(store);
		List<byte[]> keysToDelete = CollectionUtils.filter(keys, key -> hasTimestampOlderThan(key, thresholdTimestamp));
		store.remove(keysToDelete);
	}

	/** Returns true if the given key has a timestamp older than the given threshold timestamp. */
	private static boolean hasTimestampOlderThan(byte[] key, Instant thresholdTimestamp) {
		// The last Long.BYTES bytes of a key are always the timestamp written by makeKey, whatever
		// the project name's length.
		byte[] timestampBytes = Arrays.copyOfRange(key, key.length - Long.BYTES, key.length);
		Instant timestamp = Instant.ofEpochMilli(ByteArrayUtils.byteArrayToLong(timestampBytes));
		return timestamp.isBefore(thresholdTimestamp);
	}

}
