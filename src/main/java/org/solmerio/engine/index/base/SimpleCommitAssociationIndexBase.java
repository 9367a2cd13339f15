package org.solmerio.engine.index.base;

import java.io.IOException;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.io.SerializationUtils;

/**
 * Base class for all indices which contain entries associated with commits. The
 * keys are built such that faster access based on commits is possible.
 */
public abstract class SimpleCommitAssociationIndexBase<T extends CommitAssociatedObjectBase>
		extends IndexBase implements IRollbackableIndex {

	/** Key used for storing the oldest timestamp. */
	protected static final byte[] OLDEST_TIMESTAMP_KEY = ByteArrayUtils
			.longToByteArray(-1);

	/** Key used for storing the newest timestamp. */
	protected static final byte[] NEWEST_TIMESTAMP_KEY = ByteArrayUtils
			.longToByteArray(-2);

	/** Constructor. */
	protected SimpleCommitAssociationIndexBase(IStore store) {
		super(store);
	}

	/** Returns the oldest timestamp in the index. */
	public long getOldestTimestamp() throws StorageException {
		// The Long.MAX_VALUE default ensures the first stored timestamp is always smaller, so
		// setEntry records it as oldest.
		return obtainTimestamp(OLDEST_TIMESTAMP_KEY, Long.MAX_VALUE);
	}

	/** Returns the newest timestamp in the index. */
	public long getNewestTimestamp() throws StorageException {
		// The default of 0 lets any positive first timestamp become the newest.
		return obtainTimestamp(NEWEST_TIMESTAMP_KEY, 0);
	}

	/** Retrieve a timestamp by key */
	private long obtainTimestamp(byte[] key, long defaultValue)
			throws StorageException {
		byte[] bytes = store.get(key);
		if (bytes == null) {
			return defaultValue;
		}
		return ByteArrayUtils.byteArrayToLong(bytes);
	}

	/**
	 * Set an entry at the given key. This method also maintains the infos about
	 * the oldest and newest entries in the index.
	 */
	protected void setEntry(byte[] key, T entry) throws StorageException {
		// The entry and any changed timestamp bounds are written together in one put call.
		PairList<byte[], byte[]> values = new PairList<byte[], byte[]>();
		try {
			values.add(key, SerializationUtils.serializeToByteArray(entry));
		} catch (IOException e) {
			// Nothing is written if serialization fails. Callers only ever see StorageException.
			throw new StorageException("Serialization failed!", e);
		}

		long timestamp = entry.getTimestamp();
		// Bounds only ever widen here; shrinking them after deletions needs a full recalculation.
		if (timestamp < getOldestTimestamp()) {
			values.add(OLDEST_TIMESTAMP_KEY,
					ByteArrayUtils.longToByteArray(timestamp));
		}
		if (timestamp > getNewestTimestamp()) {
			values.add(NEWEST_TIMESTAMP_KEY,
					ByteArrayUtils.longToByteArray(timestamp));
		}

		store.put(values);
	}

	/** Deserialize entry. */
	@SuppressWarnings("unchecked")
	protected T deserializeEntry(byte[] bytes) throws StorageException {
		// Generic types are erased at runtime, so a stored object of the wrong type fails where it
		// is used, not here.
		return (T) StorageUtils.deserialize(bytes);
	}

	/** Returns the number of entries stored in this index. */
	public int getOverallNumberOfEntries() throws StorageException {
		// -2 since two extra entries are created internally for timestamps
		return Math.max(0, StorageUtils.keyCount(store) - 2);
	}
}
