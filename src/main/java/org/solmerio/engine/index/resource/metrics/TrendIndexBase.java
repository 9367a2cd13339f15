package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for trend indices. Allows to extract the history of a value for a
 * uniform path. Values are stored under a key consisting of the uniform path,
 * a separator and the branch timestamp key of the commit. Deleted paths are
 * marked with tombstone values. Additionally, for each commit a reverse lookup
 * entry holds the set of uniform paths written in that commit, which is used
 * for rolling back.
 */
public class TrendIndexBase<T extends Serializable> extends IndexBase
		implements IRollbackableIndex {

	/**
	 * The byte array (0xFF) used as a marker for tombstone values, i.e. values
	 * whose keys had been deleted.
	 */
	private static final byte[] TOMB_STONE_MARKER = { (byte) 0xFF };

	/**
	 * Byte array (0xFE) used to separate the uniform path from the commit's
	 * branch timestamp key. This byte cannot occur in valid UTF-8 and hence
	 * not in the encoded uniform path.
	 */
	private static final byte[] TIMESTAMP_SEPARATOR = { (byte) 0xFE };

	/**
	 * Prefix (0xFD) used for keys of the reverse lookup mapping from a commit
	 * to the uniform paths written in that commit. Like the separator, this
	 * byte cannot occur in valid UTF-8.
	 */
	private static final byte[] REVERSE_LOOKUP_KEY_PREFIX = { (byte) 0xFD };

	/** Constructor */
	protected TrendIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Sets the trend indices of a set of keys for a given commit and
	 * concurrently updates the reverse index holding those keys/paths.
	 */
	public void setValues(PairList<String, T> updatedKeysAndValues,
			CommitDescriptor commit) throws StorageException {

		PairList<byte[], byte[]> values = new PairList<>();

		// The suffix depends only on the commit, so it is computed once for all paths.
		byte[] suffix = createKeySuffix(commit);
		for (int i = 0; i < updatedKeysAndValues.size(); i++) {
			String uniformPath = updatedKeysAndValues.getFirst(i);
			byte[] key = createKey(suffix, uniformPath);
			values.add(key, valueToBytes(updatedKeysAndValues.getSecond(i)));
		}

		// Sorting makes the same set of paths always serialize to the same bytes, so its digest
		// and thus its reverse lookup key are deterministic.
		byte[] uniformPathsValue = StorageUtils
				.serialize(new ArrayList<>(CollectionUtils
						.sort(updatedKeysAndValues.extractFirstList())));

		// The MD5 suffix keeps the path sets of several calls for the same commit under separate
		// keys instead of overwriting each other. Writing it in the same put as the values keeps
		// both together.
		values.add(createReverseLookupKey(commit, uniformPathsValue),
				uniformPathsValue);

		store.put(values);
	}

	/**
	 * Creates the reverse lookup key for the keys of a commit. The key is
	 * suffixed with the MD5 digest of the given value. If no value is given,
	 * the key has no digest suffix and serves as a bound for range scans.
	 */
	private static byte[] createReverseLookupKey(CommitDescriptor commit,
			byte[] uniformPathsValue) {
		// Without a digest the key is a prefix of all digested keys of that commit and sorts
		// before them, which makes it usable as a scan bound.
		if (uniformPathsValue == null) {
			return ByteArrayUtils.concat(REVERSE_LOOKUP_KEY_PREFIX,
					commit.toBranchTimestampKey());
		}
		return ByteArrayUtils.concat(REVERSE_LOOKUP_KEY_PREFIX,
				commit.toBranchTimestampKey(),
				Digester.createBinaryMD5Digest(uniformPathsValue));
	}

	/**
	 * Determines the commit associated with a reverse lookup key. Note that
	 * this only works if the key has a hash suffix, i.e. if it was created with
	 * a key of the uniform path set instead of an infimum or supremum of the
	 * range.
	 */
	private static CommitDescriptor reverseLookupKeyToCommit(byte[] key) {
		// This drops the one-byte prefix and the 16-byte MD5 digest. For example, a 30-byte key
		// yields bytes 1 to 13 as the branch timestamp key.
		return CommitDescriptor.fromBranchTimestampKey(
				Arrays.copyOfRange(key, 1, key.length - 16));
	}

	/**
	 * Creates a store key from a uniform path and a time stamp.
	 */
	private static byte[] createKey(byte[] suffix, String uniformPath) {
		// The 0xFE separator cannot appear in UTF-8, so the path bytes always end exactly where
		// the separator starts.
		return ByteArrayUtils.concat(StringUtils.stringToBytes(uniformPath),
				suffix);
	}

	/**
	 * Writes a value of type T into an byte array.
	 */
	protected byte[] valueToBytes(T value) throws StorageException {
		// A serialized value must never equal the single byte 0xFF, or extractTrend reads it as a
		// tombstone. Overrides must keep this rule.
		return StorageUtils.serialize(value);
	}

	/**
	 * Converts bytes to T. Inverse of {@link #valueToBytes(Serializable)}. Is
	 * only called for non-null and non-tomb stone values.
	 * 
	 * @param value
	 *            the value as byte array. Never null.
	 */
	@SuppressWarnings("unchecked")
	protected T bytesToValue(byte[] value) throws StorageException {
		return (T) StorageUtils.deserialize(value);
	}

	/**
	 * Stores tombstone markers for the given keys at the specified commit. This
	 * does not update the reverse lookup index.
	 */
	public void removeValues(List<String> deletedKeys, CommitDescriptor commit)
			throws StorageException {

		PairList<byte[], byte[]> values = new PairList<>();

		byte[] suffix = createKeySuffix(commit);
		for (String key : deletedKeys) {
			values.add(ByteArrayUtils.concat(
					StringUtils.stringToBytes(key), suffix),
					TOMB_STONE_MARKER);
		}

		store.put(values);
	}

	/** Creates the key suffix for a commit */
	private static byte[] createKeySuffix(CommitDescriptor commit) {
		return ByteArrayUtils.concat(TIMESTAMP_SEPARATOR,
				commit.toBranchTimestampKey());
	}

	/**
	 * Loads the historical values and timestamps of entries for the specified
	 * uniform path at the relevant commits. The returned values are ordered
	 * descending by timestamp. Only values after the most recent tombstone are
	 * returned.
	 */
	public List<TrendEntry<T>> extractTrend(String uniformPath,
			List<CommitDescriptor> relevantCommits) throws StorageException {

		// The result is built by walking this sorted list backwards, so the last element is
		// treated as the newest commit.
		List<CommitDescriptor> sortedRelevantCommits = CollectionUtils
				.sort(relevantCommits);
		List<byte[]> keys = CollectionUtils.map(sortedRelevantCommits, commit -> createKey(createKeySuffix(commit), uniformPath));
		// Entry i of the values belongs to commit i. A null entry means no write happened at that
		// commit.
		List<byte[]> values = store.get(keys);

		List<TrendEntry<T>> result = new ArrayList<>();

		for (int i = values.size() - 1; i >= 0; --i) {
			byte[] value = values.get(i);
			if (value != null) {
				if (Arrays.equals(value, TOMB_STONE_MARKER)) {
					// A tombstone ends the trend, so values older than the most recent deletion
					// are never returned.
					return result;
				}
				result.add(new TrendEntry<>(
						sortedRelevantCommits.get(i).getTimestamp(),
						bytesToValue(value)));
			}
		}
		return result;
	}

	/**
	 * An entry for a time stamp in relation to the value
	 */
	public static class TrendEntry<T> implements Comparable<TrendEntry<T>> {

		/** The time stamp of the entry */
		private final long timestamp;

		/** The value for the entry */
		private final T value;

		/** Constructor */
		public TrendEntry(long timestamp, T value) {
			this.timestamp = timestamp;
			this.value = value;
		}

		/**
		 * Getter for timestamp
		 */
		public long getTimestamp() {
			return timestamp;
		}

		/**
		 * Getter for value
		 */
		public T getValue() {
			return value;
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(TrendEntry<T> other) {
			// Only timestamps are compared, so entries with equal timestamps compare as equal
			// whatever their values.
			return Long.compare(this.timestamp, other.timestamp);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch)
			throws StorageException {
		List<byte[]> keysToDelete = new ArrayList<>();

		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			collectKeysToDelete(keysToDelete, entry);
		}

		store.remove(keysToDelete);
	}

	/**
	 * Determines all keys to be deleted for a branch after a certain
	 * timestamp. The uniform paths written in the later commits are looked up
	 * via a range scan over the reverse lookup index, and the keys are computed
	 * with the respective commit's timestamp.
	 */
	private void collectKeysToDelete(List<byte[]> keysToDelete,
			Map.Entry<String, Long> entry) throws StorageException {
		String branchName = entry.getKey();

		// The start is one past the given timestamp, so a commit exactly at that timestamp is
		// kept. Long.MAX_VALUE covers all later commits.
		CommitDescriptor startCommit = new CommitDescriptor(branchName,
				entry.getValue() + 1);
		CommitDescriptor endCommit = new CommitDescriptor(branchName,
				Long.MAX_VALUE);

		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value)
					throws StorageException {
				CommitDescriptor commit = reverseLookupKeyToCommit(key);
				// The byte range can also cover reverse lookup keys of other branches, which must
				// not be rolled back here.
				if (!commit.getBranchName().equals(branchName)) {
					return;
				}

				byte[] keySuffix = createKeySuffix(commit);

				for (String uniformPath : StorageUtils
						.deserializeStringList(value)) {
					keysToDelete.add(createKey(keySuffix, uniformPath));
				}
			}
		};

		store.scan(createReverseLookupKey(startCommit, null),
				createReverseLookupKey(endCommit, null), callback);
		// The callback cannot throw from inside the scan, so an exception it caught is rethrown
		// only after the scan has finished.
		callback.throwCaughtException();
	}
}
