package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that maps the timestamp in a repository to adjusted timestamps in the project. The idea is to guarantee unique
 * timestamps for project revisions so that they can be sorted.
 */
@Index(name = TimestampAdjustmentIndex.INDEX_NAME, options = EStorageOption.COMMIT_ISOLATED)
public class TimestampAdjustmentIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** The name of this index */
	public static final String INDEX_NAME = "timestamp-adjustments";

	/** Constructor */
	public TimestampAdjustmentIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds an adjusted timestamp for the commit tree node, assuring uniqueness.
	 * <p>
	 * This method will increment the candidate timestamp until no adjusted timestamp already exists for the branch.
	 * <p>
	 * If the commit tree node already has an adjusted timestamp it can only be re-adjusted to a <i>higher</i> adjusted
	 * timestamp
	 */
	public void adjustTimestamp(long candidateTimestamp, CommitTreeNode commitTreeNode) throws StorageException {
		// The value -1 is rejected because it is used as the invalid timestamp marker.
		CCSMAssert.isFalse(candidateTimestamp == -1L,
				"Can't adjust to invalid timestamp for commit tree node: " + commitTreeNode);

		OptionalLong adjustedTimestamp = commitTreeNode.getAdjustedTimestamp();
		if (adjustedTimestamp.isPresent()) {
			long adjustedTimestampAsLong = adjustedTimestamp.getAsLong();
			CCSMAssert.isTrue(adjustedTimestampAsLong <= candidateTimestamp,
					() -> "Can't re-adjust timestamp to " + candidateTimestamp
							+ " for commit tree node. Timestamp can't be before the currently adjusted timestamp of "
							+ commitTreeNode + ".");

			// Adjusting again to the same value does nothing, so repeated calls with the same
			// candidate do not move the node.
			if (adjustedTimestampAsLong == candidateTimestamp) {
				return;
			}
		}

		// Every parent must already have an adjusted timestamp, because getAsLong throws
		// otherwise. A node with no parents uses 0 as the base here.
		long maxParentTimestamp = commitTreeNode.getParents().stream()
				.mapToLong(parent -> parent.getAdjustedTimestamp().getAsLong()).max().orElse(0);

		performWithLock(() -> {
			String branchName = commitTreeNode.getRevision().getBranchName();
			// The node's old mapping is removed first, so that its own earlier slot does not count
			// as taken by the search below.
			removeMapping(branchName, commitTreeNode);

			// The result always lies above every parent. For parents at 100 and 105 with a
			// candidate of 103, the search starts at 106 and moves up past 107 if 106 is already
			// taken on the branch.
			long candidateAdjustedTimestamp = Math.max(candidateTimestamp, maxParentTimestamp + 1);
			while (getOriginalTimestamp(branchName, candidateAdjustedTimestamp).isPresent()) {
				candidateAdjustedTimestamp += 1;
			}

			setMapping(branchName, commitTreeNode.getOriginalTimestamp(), candidateAdjustedTimestamp);
			commitTreeNode.setAdjustedTimestamp(candidateAdjustedTimestamp);
		});
	}

	/** Performs the given action with an index lock to make it executed atomically. */
	private void performWithLock(RunnableWithException<StorageException> lockedAction) throws StorageException {
		// The same named store lock is used by performRollback, so a rollback and an adjustment
		// cannot interleave on the same keys.
		Lock lock = store.obtainLock("obtain-timestamp");
		lock.lock();
		try {
			lockedAction.run();
		} finally {
			lock.unlock();
		}
	}

	/** Removes the mapping from the branch and adjusted timestamp of the commit tree node if it exists. */
	private void removeMapping(String branchName, CommitTreeNode commitTreeNode) throws StorageException {
		OptionalLong adjustedTimestamp = commitTreeNode.getAdjustedTimestamp();
		if (!adjustedTimestamp.isPresent()) {
			return;
		}
		store.remove(createKey(branchName, adjustedTimestamp.getAsLong()));
	}

	/** Sets the timestamp mapping for adjusted timestamp in branch to the original timestamp. */
	void setMapping(String branchName, long originalTimestamp, long adjustedTimestamp) throws StorageException {
		store.put(createKey(branchName, adjustedTimestamp), ByteArrayUtils.longToByteArray(originalTimestamp));
	}

	/** Returns the original timestamp for the adjusted timestamp in the branch if it exists. */
	public OptionalLong getOriginalTimestamp(String branchName, long adjustedTimestamp) throws StorageException {
		return ByteArrayUtils.byteArrayToOptionalLong(store.get(createKey(branchName, adjustedTimestamp)));
	}

	/** Returns the combined key of branch name and adjusted timestamp. */
	private static byte[] createKey(String branchName, long adjustedTimestamp) {
		// The key is the branch bytes followed by the 8-byte timestamp, so keys of one branch sort
		// by timestamp only when the timestamps are not negative.
		return ByteArrayUtils.concat(StringUtils.stringToBytes(branchName), ByteArrayUtils.longToByteArray(adjustedTimestamp));
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		performWithLock(() -> {
			List<byte[]> keysToDelete = new ArrayList<>();
			for (String branch : timestampByBranch.keySet()) {
				// Timestamps up to and including the given one are kept, and only later adjusted
				// timestamps are removed.
				long leastTimestampToRollback = timestampByBranch.get(branch) + 1;
				byte[] beginKey = createKey(branch, leastTimestampToRollback);
				byte[] endKey = createKey(branch, Long.MAX_VALUE);
				// The range scan can also reach branches whose name starts with this branch's
				// name. The length check below filters those out.
				store.scanKeys(beginKey, endKey, (key, value) -> {
					// only keys of the same length as the begin key belong to this branch, thus we are
					// not affecting other branches.
					if (beginKey.length == key.length) {
						synchronized (keysToDelete) {
							keysToDelete.add(key);
						}
					}
				});
			}
			// All deletes run in one batch after every branch has been scanned, so no key is
			// removed while a scan is still running.
			store.remove(keysToDelete);
		});
	}
}
