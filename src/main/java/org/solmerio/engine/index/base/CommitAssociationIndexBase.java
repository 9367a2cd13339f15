package org.solmerio.engine.index.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Base class for all indices which contain entries associated with commits. The
 * keys are built such that faster access based on commits is possible.
 */
public abstract class CommitAssociationIndexBase<T extends CommitAssociatedObjectBase>
		extends SimpleCommitAssociationIndexBase<T>
		implements ICommitAssociationIndex<T> {

	/** Constructor. */
	protected CommitAssociationIndexBase(IStore store) {
		super(store);
	}

	/** Returns the entry stored for the given commit. */
	public T getEntry(CommitDescriptor commit) throws StorageException {
		// Keys are built only from the commit, so one commit holds at most one entry and a later
		// setEntry for it replaces the earlier one.
		return deserializeEntry(store.get(createCommitKey(commit)));
	}

	/** Generates a unique commit key. */
	private static byte[] createCommitKey(CommitDescriptor commit) {
		// The key starts with the 8-byte commit timestamp, followed by branch data. Range scans
		// over timestamps and the first-8-byte reads below rely on this layout.
		return commit.toTimestampBranchKey();
	}

	/** Stores the given entry under the key of its commit. */
	public void setEntry(T entry) throws StorageException {
		setEntry(createCommitKey(entry.getCommit()), entry);
	}

	/** {@inheritDoc} */
	@Override
	public List<T> getEntries(long startTimestamp, long endTimestamp)
			throws StorageException {
		ResultListCallback<T> callback = new ResultListCallback<T>();

		// Bounds are bare 8-byte timestamps, so the scan covers every branch whose commit
		// timestamps fall in the range.
		store.scan(ByteArrayUtils.longToByteArray(startTimestamp),
				ByteArrayUtils.longToByteArray(endTimestamp), callback);

		List<T> result = callback.getResultOrThrowException();
		// Sorted by the natural order of T so the result keeps the temporal order promised by the
		// interface.
		Collections.sort(result);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public List<T> getEntries(List<? extends CommitDescriptor> commits)
			throws StorageException {
		List<byte[]> keys = CollectionUtils.map(commits,
				CommitAssociationIndexBase::createCommitKey);
		// The store returns one value per key in key order, so the result lines up with the given
		// commits.
		return CollectionUtils.mapWithException(store.get(keys),
				this::deserializeEntry);
	}

	/**
	 * Translates a delta in the current index into the list of commits
	 * contained.
	 */
	public static List<CommitDescriptor> deltaToCommits(KeyDelta delta) {
		List<CommitDescriptor> result = new ArrayList<CommitDescriptor>();
		for (StorageKey key : delta.getAddedOrChangedKeys()) {
			byte[] keyBytes = key.getBytes();
			// The timestamp bookkeeping keys are exactly 8 bytes long, while commit keys are
			// longer. This length check keeps them out of the result.
			if (keyBytes.length > 8) {
				result.add(CommitDescriptor.fromTimestampBranchKey(keyBytes));
			}
		}
		return result;
	}

	/**
	 * Removes all entries of each branch that are newer than the given
	 * timestamp for that branch.
	 */
	public void performRollback(Map<String, Long> timestampByBranch)
			throws StorageException {
		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			String branchName = entry.getKey();
			// The +1 keeps entries at exactly the given timestamp; only strictly newer ones are
			// removed.
			byte[] beginKey = createCommitKey(
					new CommitDescriptor(branchName, entry.getValue() + 1));
			byte[] endKey = createCommitKey(
					new CommitDescriptor(branchName, Long.MAX_VALUE));
			// Keys are ordered by timestamp first, so the range also holds other branches'
			// commits; the filter deletes only this branch's keys.
			StorageUtils.deleteRange(store, beginKey, endKey,
					key -> branchName.equals(
							CommitDescriptor.fromTimestampBranchKey(key)
									.getBranchName()));
		}

		// since some commits were removed, the overall newest or oldest
		// timestamp may also have changed, therefore we recalculate this
		// cache information
		recalculateTimestamps();
	}

	/**
	 * This method calculates the overall oldest and newest timestamp of this
	 * index.
	 */
	private void recalculateTimestamps() throws StorageException {
		// Single-element arrays let the anonymous callback update the values, because captured
		// locals must be effectively final.
		final long[] maxTimestamp = { 0 };
		final long[] minTimestamp = { Long.MAX_VALUE };
		// The range from 0 to Long.MAX_VALUE leaves out the two 8-byte bookkeeping keys built from
		// -1 and -2.
		store.scanKeys(ByteArrayUtils.longToByteArray(0),
				ByteArrayUtils.longToByteArray(Long.MAX_VALUE),
				new IKeyValueCallback() {
					/** {@inheritDoc} */
					@Override
					public synchronized void callback(byte[] key,
							byte[] value) {
						long timestamp = ByteArrayUtils
								.byteArrayToLong(Arrays.copyOf(key, 8));
						maxTimestamp[0] = Math.max(maxTimestamp[0], timestamp);
						minTimestamp[0] = Math.min(minTimestamp[0], timestamp);
					}
				});

		// A minimum still at Long.MAX_VALUE means no commit key was found. Removing the keys makes
		// the getters return their defaults again.
		if (minTimestamp[0] < Long.MAX_VALUE) {
			store.put(NEWEST_TIMESTAMP_KEY,
					ByteArrayUtils.longToByteArray(maxTimestamp[0]));
			store.put(OLDEST_TIMESTAMP_KEY,
					ByteArrayUtils.longToByteArray(minTimestamp[0]));
		} else {
			store.remove(NEWEST_TIMESTAMP_KEY);
			store.remove(OLDEST_TIMESTAMP_KEY);
		}
	}
}
