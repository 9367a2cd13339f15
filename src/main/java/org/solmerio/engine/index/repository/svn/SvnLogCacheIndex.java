package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index that caches SVN log information, timestamp-to-revision mappings and external infos.
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMMIT_ISOLATED, EStorageOption.NO_ROLLBACK })
public class SvnLogCacheIndex extends ProjectIndexWithDynamicNameBase {

	/** The name of this index. */
	public static final String NAME = "svn-log-cache";

	/**
	 * The storage key separator that is used to separate repository URL and revision number. This is lower than
	 * {@link #TIMESTAMP_SEPARATOR}, so that for the same repository URL all change entries are before any
	 * timestamp-to-revision mapping in the key order.
	 */
	private static final byte[] REVISION_SEPARATOR = new byte[] { 1 };

	/**
	 * The storage key separator that is used to separate repository URL and timestamp entries. This is higher than
	 * {@link #REVISION_SEPARATOR}.
	 */
	private static final byte[] TIMESTAMP_SEPARATOR = new byte[] { 2 };

	/** The storage key prefix for external infos entries. */
	private static final byte[] EXTERNAL_INFOS_PREFIX = new byte[] { 3 };

	/** The storage key prefix for persisted change entries. */
	private static final byte[] PERSISTED_CHANGE_ENTRY_PREFIX = new byte[] { 4 };

	/** The storage key used to store the most recent timestamp for which external infos are stored. */
	private static final byte[] LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY = StringUtils.stringToBytes("##latest##");

	/**
	 * Ctor.
	 */
	public SvnLogCacheIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given change entries. The change entries must be given in ascending order by repository URL and
	 * revision.
	 */
	public void insertLogEntries(List<SvnChangeEntry> changeEntries) throws StorageException {
		// Both a revision key and a timestamp key are written per entry and sent in one put, so a
		// failure does not leave one kind without the other within this call.
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (SvnChangeEntry entry : changeEntries) {
			keysValues.add(makeRevisionKey(entry.getRepositoryRoot(), entry.getRevision()),
					StorageUtils.serialize(entry));

			// The timestamp key maps back to the revision with a non-negative value, which marks
			// the revision as real, so invalidation will also delete its change entry.
			keysValues.add(makeTimestampKey(entry.getRepositoryRoot(), entry.getTimestamp()),
					makeRevisionValue(entry.getRevision(), false));
		}
		store.put(keysValues);
	}

	/**
	 * Stores the given timestamp to revision mapping. This is used for storing information about artificial/vacant SVN
	 * revisions, whose timestamp can only be derived from a parent revision.
	 */
	public void insertTimestampToRevisionMapping(long timestamp, long revision, String repositoryUrl)
			throws StorageException {
		// The negated value marks this revision as artificial, so invalidation removes only this
		// mapping and no revision key that was never written.
		store.put(makeTimestampKey(repositoryUrl, timestamp), makeRevisionValue(revision, true));
	}

	/**
	 * A stored revision value. We use the sign to store whether the revision represents an artificial/vacant revision.
	 */
	private static byte[] makeRevisionValue(long revision, boolean isArtificial) {
		if (isArtificial) {
			// Revision 0 cannot carry the marker, since -0 equals 0 and reads back as a real
			// revision.
			revision = -revision;
		}
		return ByteArrayUtils.longToByteArray(revision);
	}

	/**
	 * Obtains the revision from a stored value.
	 */
	private static long extractRevisionValue(byte[] revisionValue) {
		// The absolute value drops the artificial marker, so a stored -42 and a stored 42 both
		// yield revision 42.
		return Math.abs(ByteArrayUtils.byteArrayToLong(revisionValue));
	}

	/**
	 * Returns true if the revision encoded in the given value refers to an artificial/vacant revision
	 */
	private static boolean isArtificialRevision(byte[] revisionValue) {
		return ByteArrayUtils.byteArrayToLong(revisionValue) < 0;
	}

	/**
	 * Creates the storage key for mapping a repository URL and a timestamp to another value.
	 */
	private static byte[] makeTimestampKey(String repositoryUrl, long timestamp) {
		return makeTimestampKey(StringUtils.stringToBytes(repositoryUrl), timestamp);
	}

	/**
	 * Creates the storage key for mapping a repository URL and a timestamp to another value. This variant avoids
	 * repeated byte to string conversion.
	 */
	private static byte[] makeTimestampKey(byte[] repositoryUrlBytes, long timestamp) {
		// Keys are URL bytes, separator 2, then the timestamp, so for one URL they sort after all
		// revision keys, which use separator 1.
		return ByteArrayUtils.concat(repositoryUrlBytes, TIMESTAMP_SEPARATOR, ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Creates the storage key for mapping a repository URL and a revision to the change entry for this revision.
	 */
	private static byte[] makeRevisionKey(String repositoryUrl, long revision) {
		return ByteArrayUtils.concat(StringUtils.stringToBytes(repositoryUrl), REVISION_SEPARATOR,
				ByteArrayUtils.longToByteArray(revision));
	}

	/**
	 * Returns the {@link SvnChangeEntry} for a given repository URL and revision.
	 */
	public SvnChangeEntry getRepositoryLog(String repositoryUrl, long revisionToFetch) throws StorageException {
		return (SvnChangeEntry) StorageUtils.deserialize(store.get(makeRevisionKey(repositoryUrl, revisionToFetch)));
	}

	/**
	 * Returns a list of {@link SvnChangeEntry} for a repository URL with revisions after the specified revision number.
	 * 
	 * @return List sorted in ascending revision order.
	 */
	public List<SvnChangeEntry> getLogEntriesAfter(String repositoryUrl, long revision) throws StorageException {
		ResultListCallback<SvnChangeEntry> callback = new ResultListCallback<>();
		// The lower bound is revision + 1, so the given revision itself is excluded. A revision of
		// Long.MAX_VALUE would overflow that bound.
		store.scan(makeRevisionKey(repositoryUrl, revision + 1), makeRevisionKey(repositoryUrl, Long.MAX_VALUE),
				callback);
		List<SvnChangeEntry> result = callback.getResultOrThrowException();
		// Sorting is needed because the callback may collect entries in any order.
		Collections.sort(result);
		return result;
	}

	/**
	 * Returns the revision for a specific timestamp or {@link Optional#empty()} if no exact match exists.
	 */
	public Optional<Long> getRevisionForExactTimestamp(String repositoryUrl, long originTimestamp)
			throws StorageException {
		byte[] revisionValue = store.get(makeTimestampKey(repositoryUrl, originTimestamp));
		if (revisionValue == null) {
			return Optional.empty();
		}
		return Optional.of(extractRevisionValue(revisionValue));
	}

	/**
	 * Returns the revision corresponding to a timestamp in the past, relative to which changes will be computed.
	 * Returns 0, if nothing could be found.
	 */
	public long getOriginRevisionForTimestamp(String repositoryUrl, long originTimestamp) throws StorageException {
		byte[] repositoryBytes = StringUtils.stringToBytes(repositoryUrl);
		byte[] revisionValue = store.get(makeTimestampKey(repositoryBytes, originTimestamp));
		// An exact match is returned as is, even a stored artificial revision.
		if (revisionValue != null) {
			// first, lets see if we have an exact match
			return extractRevisionValue(revisionValue);
		}

		// we do not have an exact match, so lets search the closest timestamp

		// we search the time window before originTimestamp, where the size of the
		// window will increase exponentially and expand into the past until
		// we find relevant revision mapping entries
		long searchWindowSize = DateUtils.hoursToMilliseconds(24);
		long end = originTimestamp;
		// The window starts as the 24 hours before originTimestamp and is clamped at 0 so no key
		// is built for a negative timestamp.
		long start = Math.max(0, end - searchWindowSize);

		// The loop stops once the window has reached timestamp 0, and 0 is then returned for "not
		// found".
		while (end > 0) {
			// A one-element array lets the callback write the result, since a local variable
			// captured by the anonymous class must be effectively final.
			final long[] maxRevisionInWindow = { 0 };
			store.scan(makeTimestampKey(repositoryBytes, start), makeTimestampKey(repositoryBytes, end),
					new IKeyValueCallback() {
						@Override
						@SuppressWarnings("unused")
						synchronized public void callback(byte[] key, byte[] value) {
							// since multiple keys are returned here, we keep track of the largest
							// revision number here
							maxRevisionInWindow[0] = Math.max(maxRevisionInWindow[0], extractRevisionValue(value));
						}
					});
			// A window holding only mappings to revision 0 counts as empty, and the search carries
			// on into the past.
			if (maxRevisionInWindow[0] > 0) {
				return maxRevisionInWindow[0];
			}

			// If we did not find any relevant revision mapping entries in the search
			// window, we increase its size
			searchWindowSize *= 2;
			// The next window ends where the last one began and is twice as long, for example 24h,
			// then 48h, then 96h back, so windows never overlap.
			end = start;
			start = Math.max(0, end - searchWindowSize);
		}
		return 0;
	}

	/**
	 * Inserts the given external infos for the given timestamp. The timestamp must be larger than the timestamp for
	 * which the external infos were inserted before. Otherwise we may not be able to find external infos for previous
	 * points in time.
	 */
	public void insertExternalInfos(long timestamp, SvnExternalsInfo externalInfos) throws StorageException {
		byte[] latestTimestampBytes = store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);
		if (latestTimestampBytes != null) {
			long latestTimestamp = ByteArrayUtils.byteArrayToLong(latestTimestampBytes);
			// Equal timestamps are rejected as well, so each timestamp holds at most one external
			// infos entry and the latest marker only grows.
			if (timestamp <= latestTimestamp) {
				throw new StorageException("May not insert external infos for timestamp " + timestamp
						+ " as already stored for larger timestamp " + latestTimestamp
						+ " (violation of chronological insertion)");
			}
		}

		// The latest marker is written before the entry itself. If the second put fails, the
		// marker points to a missing entry.
		store.put(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(timestamp));
		store.put(makeExternalInfosKey(timestamp), StorageUtils.serialize(externalInfos));
	}

	/**
	 * Creates the storage key for external infos for a given timestamp.
	 */
	private static byte[] makeExternalInfosKey(long timestamp) {
		return ByteArrayUtils.concat(EXTERNAL_INFOS_PREFIX, ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Returns the latest external infos, or empty external infos if none are stored.
	 */
	public SvnExternalsInfo getLatestExternalInfos() throws StorageException {
		byte[] latestTimestampBytes = store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);
		if (latestTimestampBytes == null) {
			return new SvnExternalsInfo();
		}

		long latestTimestamp = ByteArrayUtils.byteArrayToLong(latestTimestampBytes);
		return (SvnExternalsInfo) StorageUtils.deserialize(store.get(makeExternalInfosKey(latestTimestamp)));
	}

	/**
	 * Obtains the external infos stored for the latest timestamp not after the given timestamp, or null if none are
	 * found.
	 */
	public SvnExternalsInfo getExternalInfos(long timestamp) throws StorageException {
		byte[] latestTimestampBytes = store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);
		if (latestTimestampBytes == null) {
			return null;
		}
		long latestTimestamp = ByteArrayUtils.byteArrayToLong(latestTimestampBytes);
		// Any timestamp at or after the latest one gets the latest infos directly, with no scan.
		if (timestamp >= latestTimestamp) {
			return (SvnExternalsInfo) StorageUtils.deserialize(store.get(makeExternalInfosKey(latestTimestamp)));
		}

		return scanForClosestExternalInfos(timestamp);
	}

	/**
	 * Scans for the closest external infos that are known from the given timestamp.
	 */
	private SvnExternalsInfo scanForClosestExternalInfos(long timestamp) throws StorageException {
		long searchWindowSize = DateUtils.minutesToMilliseconds(5);
		// The end bound is timestamp + 1, so an entry stored exactly at the given timestamp lies
		// inside the first window.
		long end = timestamp + 1;
		long start = Math.max(0, end - searchWindowSize);

		while (end > 0) {
			Pair<byte[], byte[]> keyAndValue = getBestKeyAndValue(start, end);
			byte[] value = keyAndValue.getSecond();
			if (value != null) {
				return (SvnExternalsInfo) StorageUtils.deserialize(value);
			}

			// The window starts at five minutes and doubles on each miss, so a far-off entry takes
			// only a logarithmic number of scans.
			searchWindowSize *= 2;
			end = start;
			start = Math.max(0, end - searchWindowSize);
		}
		return null;
	}

	/**
	 * Returns the store key and value for the largest timestamp in the given window
	 */
	private Pair<byte[], byte[]> getBestKeyAndValue(long start, long end) throws StorageException {
		final Pair<byte[], byte[]> bestKeyAndValue = new Pair<>(null, null);

		store.scan(makeExternalInfosKey(start), makeExternalInfosKey(end), new IKeyValueCallback() {
			@Override
			@SuppressWarnings("unused")
			synchronized public void callback(byte[] key, byte[] value) {
				// The key that sorts highest wins. All keys share the prefix, so this is the
				// largest timestamp, regardless of the order of callbacks.
				if (bestKeyAndValue.getFirst() == null
						|| ByteArrayComparator.INSTANCE.compare(bestKeyAndValue.getFirst(), key) < 0) {
					bestKeyAndValue.setFirst(key);
					bestKeyAndValue.setSecond(value);
				}
			}
		});

		return bestKeyAndValue;
	}

	/**
	 * Tells whether this index contains entries.
	 */
	public boolean isEmpty() throws StorageException {
		// we use the latest external infos timestamp entry as an indicator
		return store.get(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY) == null;
	}

	/**
	 * Invalidates all cached information starting from the given timestamp. This is necessary, whenever a repository is
	 * found to be changed at a known past revision, as it invalidates all cached data derived from this revision.
	 */
	public void invalidateInformationStartingFrom(long timestamp, Collection<String> affectedRepositories)
			throws StorageException {
		// The range starts at the given timestamp, so entries stored exactly at that timestamp are
		// deleted as well.
		StorageUtils.deleteRange(store, makeExternalInfosKey(timestamp), makeExternalInfosKey(Long.MAX_VALUE));
		// The latest marker is removed outright rather than moved back, so isEmpty returns true
		// afterwards and the next insert is not checked against an older timestamp.
		store.remove(LATEST_EXTERNAL_INFOS_TIMESTAMP_KEY);

		// Keys are collected and removed after all scans, so nothing is deleted from the store
		// while a scan is still running over it. The list is synchronized because callbacks may
		// run on several threads.
		final List<byte[]> deletedKeys = Collections.synchronizedList(new ArrayList<>());
		for (String repositoryUrl : affectedRepositories) {
			byte[] start = makeTimestampKey(repositoryUrl, timestamp);
			byte[] end = makeTimestampKey(repositoryUrl, Long.MAX_VALUE);
			store.scan(start, end, new IKeyValueCallback() {
				@Override
				@SuppressWarnings("unused")
				synchronized public void callback(byte[] key, byte[] value) {
					deletedKeys.add(key);
					long revision = extractRevisionValue(value);
					// Artificial mappings never had a revision key, so only real revisions add
					// their change entry for deletion.
					if (!isArtificialRevision(value)) {
						deletedKeys.add(makeRevisionKey(repositoryUrl, revision));
					}
				}
			});
		}
		store.remove(deletedKeys);
	}

	/**
	 * Stores the given change entries persistently. The entries must be ordered by timestamp.
	 */
	public void persistChangeEntries(List<SvnChangeEntry> changeEntries) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();

		for (SvnChangeEntry entry : changeEntries) {
			// Entries with equal timestamps share a key, so only one of them survives in the
			// store.
			keysValues.add(makePersistedChangeEntryKey(entry.getTimestamp()), StorageUtils.serialize(entry));
		}

		store.put(keysValues);
	}

	/**
	 * Creates the storage key for persisted change entries for the given timestamp.
	 */
	private static byte[] makePersistedChangeEntryKey(long timestamp) {
		return ByteArrayUtils.concat(PERSISTED_CHANGE_ENTRY_PREFIX, ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Returns a list of persisted {@link SvnChangeEntry}s starting from the given timestamp. The returned entries will
	 * be sorted by timestamp. If there are no such entries, an empty list will be returned.
	 */
	public List<SvnChangeEntry> getPersistedEntries(long timestamp) throws StorageException {
		byte[] startKey = makePersistedChangeEntryKey(timestamp);
		byte[] endKey = makePersistedChangeEntryKey(Long.MAX_VALUE);

		List<SvnChangeEntry> result = new ArrayList<>();
		ResultListCallback<SvnChangeEntry> callback = new ResultListCallback<SvnChangeEntry>();
		store.scan(startKey, endKey, callback);
		result = callback.getResultOrThrowException();
		// Sorting by timestamp is needed because the callback may collect entries in any order.
		Collections.sort(result, Comparator.comparing(SvnChangeEntry::getTimestamp));
		return result;
	}
}
