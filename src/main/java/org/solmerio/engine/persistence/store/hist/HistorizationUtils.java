package org.solmerio.engine.persistence.store.hist;

import java.util.List;

import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility methods for the history of the entries of historized stores that are not branched (see
 * {@link SchemaEntry#isHistorized()}), which keep their history on the branch
 * {@link HistoryAccessOption#UNBRANCHED_BRANCH_NAME}.
 */
public final class HistorizationUtils {

	/** No instances. */
	private HistorizationUtils() {
		// utility class
	}

	/**
	 * Returns the versions of the entry with the given key that were written by the commits between the given
	 * timestamps (both inclusive), as pairs of commit timestamp and value, oldest first. A removal of the entry is
	 * returned with a {@code null} value.
	 *
	 * @param rawStore
	 *            the raw store (holding the commits) of the historized store described by the schema entry.
	 */
	public static PairList<Long, byte[]> queryHistory(byte[] key, long start, long end, IStore rawStore,
			SchemaEntry schemaEntry) throws StorageException {
		IBranchingLayer branchingLayer = IBranchingLayer.create(rawStore, schemaEntry);
		PairList<String, Long> commits = new PairList<>();
		for (IBranchCommitInfo commit : branchingLayer
				.getCommitInfosForBranch(HistoryAccessOption.UNBRANCHED_BRANCH_NAME)) {
			if (commit.getTimestamp() >= start && commit.getTimestamp() <= end) {
				commits.add(commit.getBranchName(), commit.getTimestamp());
			}
		}

		PairList<Long, byte[]> history = new PairList<>();
		if (commits.isEmpty()) {
			return history;
		}
		List<byte[]> values = branchingLayer.getValues(commits, key);
		for (int i = 0; i < values.size(); i++) {
			byte[] value = values.get(i);
			if (value == null) {
				// not written by this commit
				continue;
			}
			if (BranchCommitReadingStore.isTombStone(value)) {
				value = null;
			}
			history.add(commits.getSecond(i), value);
		}
		return history;
	}
}
