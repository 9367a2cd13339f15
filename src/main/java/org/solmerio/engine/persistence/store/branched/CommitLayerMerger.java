package org.solmerio.engine.persistence.store.branched;

import com.google.common.primitives.UnsignedBytes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Merges sorted streams of (key, value) entries from several commits into a
 * single sorted sequence, as used by the scans of the
 * {@link BranchCommitReadingStore}. Each commit appends its entries in
 * lexicographical order (with respect to {@link #BYTE_ARRAY_COMPARATOR}) to its
 * own queue. For keys present in several commits, only the first emitted entry
 * is kept.
 */
final class CommitLayerMerger {

	/** Unsigned lexicographic comparator for keys. */
	private static final Comparator<byte[]> BYTE_ARRAY_COMPARATOR = UnsignedBytes.lexicographicalComparator();

	/**
	 * {@link Comparator} which orders queues by their first queued entry's key
	 * (with regards to {@link #BYTE_ARRAY_COMPARATOR}).
	 */
	private static final Comparator<Queue<Pair<byte[], byte[]>>> QUEUE_COMPARATOR = Comparator.comparing(q -> q.peek().getFirst(),
			BYTE_ARRAY_COMPARATOR);

	/**
	 * One queue of (key, value) pairs for each commit in the merge.
	 */
	private final List<Queue<Pair<byte[], byte[]>>> queuedEntries;

	/**
	 * Key of the most recently polled entry, tombstones included, so later entries with an equal
	 * key in other queues are skipped.
	 */
	private byte[] lastProcessedKey;

	/**
	 * When false, only keys are collected and every buffered value is null.
	 */
	private final boolean preserveValue;

	/**
	 * Buffered elements not yet submitted to a callback.
	 */
	private final List<byte[]> keys = new ArrayList<>();
	/**
	 * Parallel to keys: index i of both lists describes the same entry.
	 */
	private final List<byte[]> values = new ArrayList<>();

	/**
	 * Indexes into {@link #values} whose values are deduplication references.
	 */
	private final List<Integer> valueIndexesThatNeedDeduplication = new ArrayList<>();

	CommitLayerMerger(int numberOfCommits, boolean preserveValue) {
		// One empty queue per commit; the commit index passed to appendEntry selects the queue, so
		// it must lie in 0..numberOfCommits-1.
		queuedEntries = CollectionUtils.repeat(index -> new LinkedList<>(), numberOfCommits);
		this.preserveValue = preserveValue;
	}

	/**
	 * Appends a new entry to the queue of the given commit. Entries are expected
	 * to be posted in lexicographical order (with respect to
	 * {@link #BYTE_ARRAY_COMPARATOR}) per commit.
	 */
	public synchronized void appendEntry(int commitIndex, byte[] key, byte[] value) {
		queuedEntries.get(commitIndex).add(new Pair<>(key, value));
		// Emits eagerly but stops as soon as any queue is empty, because a smaller key could still
		// arrive there.
		emitEntries(false);
	}

	/**
	 * This method should be called after all elements have been passed, to ensure that we have dispatched all entries.
	 */
	public synchronized void flush() {
		// Drains all remaining entries, skipping empty queues; calling it before all entries are
		// appended would emit keys out of order.
		emitEntries(true);
	}

	/**
	 * Moves queued entries into the buffered {@link #keys} and {@link #values}, in
	 * lexicographical order (with respect to {@link #BYTE_ARRAY_COMPARATOR}). Each
	 * key is processed at most once; among equal keys, the entry of the queue with
	 * the lowest commit index wins. Tombstoned entries are dropped.
	 *
	 * @param endOfScanReached whether we know that there will be no more merge elements. If this is {@code false}, nothing is
	 *                         emitted while any queue is empty.
	 */
	private void emitEntries(boolean endOfScanReached) {
		while (true) {
			/** Find the queue whose first entry has the smallest key. */
			Queue<Pair<byte[], byte[]>> queueWithSmallestEntry = getQueueWithSmallestEntry(endOfScanReached);
			if (queueWithSmallestEntry == null) {
				return;
			}

			Pair<byte[], byte[]> smallestEntry = queueWithSmallestEntry.poll();
			// Equal keys are polled one after another, lowest commit index first, so comparing
			// with the previous key is enough to drop shadowed duplicates.
			if (lastProcessedKey != null && BYTE_ARRAY_COMPARATOR.compare(lastProcessedKey, smallestEntry.getFirst()) == 0) {
				/**
				 * We already processed an entry for this sequence of bytes, so we ignore this one.
				 */
				continue;
			} else {
				// Recorded before the tombstone check, so a tombstone in a lower commit index also
				// hides that key in higher ones.
				lastProcessedKey = smallestEntry.getFirst();
			}

			/** If we encounter a tombstone, then also ignore this one. */
			if (BranchCommitReadingStore.isTombStone(smallestEntry.getSecond())) {
				continue;
			}

			keys.add(smallestEntry.getFirst());
			if (!preserveValue) {
				values.add(null);
			} else {
				values.add(smallestEntry.getSecond());

				// The index recorded is the position in values, which getValue and setValue later
				// use.
				if (!BranchCommitReadingStore.isActualValueOrTombStone(smallestEntry.getSecond())) {
					valueIndexesThatNeedDeduplication.add(values.size() - 1);
				}
			}
		}
	}

	/**
	 * Returns the queue whose first entry has the smallest key. Among equal keys,
	 * the queue with the lowest index is returned.
	 *
	 * @param endOfScanReached whether we know that there will be no more merge elements. If this is {@code false}, then
	 *                         {@code null} is returned as soon as any queue is empty, since entries might still arrive there.
	 * @return the queue with the smallest entry, or {@code null} if no element could be emitted safely.
	 */
	private @Nullable Queue<Pair<byte[], byte[]>> getQueueWithSmallestEntry(boolean endOfScanReached) {
		Queue<Pair<byte[], byte[]>> queueWithSmallestEntry = null;
		for (Queue<Pair<byte[], byte[]>> queuedEntry : queuedEntries) {
			if (queuedEntry.isEmpty()) {
				if (endOfScanReached) {
					/** No more entries will arrive, so empty queues are simply skipped. */
					continue;
				} else {
					return null;
				}
			} else if (queueWithSmallestEntry == null) {
				queueWithSmallestEntry = queuedEntry;
			} else if (QUEUE_COMPARATOR.compare(queueWithSmallestEntry, queuedEntry) > 0) {
				queueWithSmallestEntry = queuedEntry;
			}
		}

		return queueWithSmallestEntry;
	}

	/**
	 * Invokes the passed {@link IKeyValueCallback} for all collected, non-tombstoned entries. Has to be called manually after the scan has ended.
	 */
	public void invokeCallback(IKeyValueCallback callback) {
		// Only buffered entries are passed; entries still queued are lost unless flush ran first.
		for (int i = 0; i < values.size(); i++) {
			callback.callback(keys.get(i), values.get(i));
		}
	}

	/**
	 * Returns the collected value at the passed index.
	 */
	public byte[] getValue(int index) {
		return values.get(index);
	}

	/**
	 * Sets the collected value at the passed index.
	 */
	public void setValue(int index, byte[] value) {
		values.set(index, value);
	}

	/**
	 * Returns the indexes of collected values that are deduplication references
	 * and still have to be resolved via {@link #getValue(int)} and
	 * {@link #setValue(int, byte[])}.
	 */
	public List<Integer> getValueIndexesThatNeedDeduplication() {
		return valueIndexesThatNeedDeduplication;
	}
}
