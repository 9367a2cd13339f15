package org.solmerio.engine.persistence.store.branched;

import com.google.common.primitives.UnsignedBytes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.engine.persistence.store.util.ReadOnlyStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of {@link IBranchingLayer}s that keep an {@link IBranchCommitInfo} for each commit and a head pointer for
 * each branch in the underlying store, laid out by an {@link ICommitLayeringDataLayout}.
 * <p>
 * A commit name consists of the commit timestamp (8 bytes, ordered like the signed timestamps) followed by the UTF-8
 * bytes of the branch name, so commit names sort by time. A new commit of a branch is created on top of the head of
 * the branch (or as an initial commit for a new branch) and becomes the new head; its predecessor is sealed. A
 * rollback only moves head pointers back, the later commits stay as dangling commits.
 */
public abstract class BranchCommitInfoBasedBranchingLayerBase implements IBranchingLayer {

	/** Name of the lock that guards the creation of commits and the head pointers. */
	private static final String COMMIT_LOCK_NAME = "branching-layer-commits";

	/** Unsigned lexicographic order of commit names. */
	private static final Comparator<byte[]> COMMIT_NAME_COMPARATOR = UnsignedBytes.lexicographicalComparator();

	/** The underlying store. */
	protected final IStore store;

	/** The layout of the underlying store. */
	protected final ICommitLayeringDataLayout dataLayout;

	/** Constructor. */
	protected BranchCommitInfoBasedBranchingLayerBase(IStore store, ICommitLayeringDataLayout dataLayout) {
		this.store = store;
		this.dataLayout = dataLayout;
	}

	/** Creates the read-only store for the state at the given existing commit. */
	protected abstract IStore createReadingStore(byte[] commitName) throws StorageException;

	/**
	 * Creates the store for writing into the given existing commit, whose parent is given ({@code null} for an
	 * initial commit).
	 */
	protected abstract IStore createWritingStore(byte[] commitName, byte @Nullable [] parentCommitName)
			throws StorageException;

	/** Deletes the commit with the given commit info key and all of its entries. */
	public abstract void deleteCommit(byte[] commitKey) throws StorageException;

	/** Creates the commit name of the commit at the given timestamp on the given branch. */
	public static byte[] createCommitName(String branchName, long timestamp) {
		// Flipping the sign bit makes the unsigned byte order of the timestamps equal to their signed order.
		return ByteArrayUtils.concat(ByteArrayUtils.longToByteArray(timestamp ^ Long.MIN_VALUE),
				StringUtils.stringToBytes(branchName));
	}

	/** Returns the branch name and timestamp encoded in the given commit name (see {@link #createCommitName}). */
	public static Pair<String, Long> parseCommitName(byte[] commitName) {
		long timestamp = ByteArrayUtils.getLongFromByteArray(commitName, 0) ^ Long.MIN_VALUE;
		String branchName = StringUtils.bytesToString(Arrays.copyOfRange(commitName, Long.BYTES, commitName.length));
		return Pair.createPair(branchName, timestamp);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * In write mode, the commit at the timestamp is created on top of the head of the branch (or of the explicit parent
	 * commit of the option, see {@link HistoryAccessOption#setExplicitParentCommit(String, long)}), which must be older,
	 * if it does not exist yet. For reads of a branch or timestamp without any commit, an empty store is returned.
	 */
	@Override
	public IStore openStore(HistoryAccessOption historyAccess) throws StorageException {
		String branchName = historyAccess.getBranchName();
		if (historyAccess.isWriteMode()) {
			return openWritingStore(historyAccess);
		}

		IBranchCommitInfo commit;
		if (historyAccess.isReadHead()) {
			commit = readHeadCommit(branchName);
		} else {
			commit = getNewestCommitBeforeOrAt(branchName, historyAccess.getTimestamp());
		}
		if (commit == null) {
			return new ReadOnlyStore(new InMemoryStore());
		}
		return createReadingStore(commit.getCommitName());
	}

	/** Opens the store writing into the commit of the given write option, creating the commit if needed. */
	private IStore openWritingStore(HistoryAccessOption historyAccess) throws StorageException {
		String branchName = historyAccess.getBranchName();
		long timestamp = historyAccess.getTimestamp();
		byte[] commitName = createCommitName(branchName, timestamp);
		Lock lock = store.obtainLock(COMMIT_LOCK_NAME);
		lock.lock();
		try {
			IBranchCommitInfo commit = readCommitInfo(commitName);
			if (commit != null) {
				if (commit.getStatus() == ECommitStatus.SEALED) {
					throw new StorageException(
							"Cannot write to sealed commit " + commit.getDisplayBranchNameAndTimestamp() + "!");
				}
				return createWritingStore(commitName, commit.getParentCommitName());
			}

			IBranchCommitInfo parent;
			CommitDescriptor explicitParent = historyAccess.getExplicitParentCommit();
			if (explicitParent == null || historyAccess.isUnbranched()) {
				// the single branch of an unbranched store has a linear history
				parent = readHeadCommit(branchName);
			} else {
				parent = readCommit(explicitParent.getBranchName(), explicitParent.getTimestamp());
				if (parent == null) {
					throw new StorageException("Cannot create commit " + branchName + ":" + timestamp
							+ " as its parent commit " + explicitParent + " does not exist!");
				}
			}
			if (parent != null && parent.getTimestamp() >= timestamp) {
				throw new StorageException("Cannot create commit " + branchName + ":" + timestamp
						+ " as it is not newer than its parent " + parent.getDisplayBranchNameAndTimestamp() + "!");
			}
			commit = createCommit(commitName, parent);
			return createWritingStore(commitName, commit.getParentCommitName());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Creates the commit with the given name on top of the given parent commit ({@code null} for an initial commit) if
	 * it does not exist yet; the commit becomes the head of its branch and the parent is sealed.
	 *
	 * @throws StorageException
	 *             if the parent commit does not exist.
	 */
	public void createCommitIfMissing(byte[] commitName, byte @Nullable [] parentCommitName) throws StorageException {
		Lock lock = store.obtainLock(COMMIT_LOCK_NAME);
		lock.lock();
		try {
			if (readCommitInfo(commitName) != null) {
				return;
			}
			IBranchCommitInfo parent = readCommitInfo(parentCommitName);
			if (parentCommitName != null && parent == null) {
				throw new StorageException("Parent commit " + StringUtils.encodeAsHex(parentCommitName)
						+ " of commit " + StringUtils.encodeAsHex(commitName) + " does not exist!");
			}
			createCommit(commitName, parent);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Creates the commit with the given name on top of the given parent commit ({@code null} for an initial commit),
	 * makes it the head of its branch and seals the parent. The caller holds the commit lock.
	 */
	private IBranchCommitInfo createCommit(byte[] commitName, @Nullable IBranchCommitInfo parent)
			throws StorageException {
		IBranchCommitInfo commit;
		PairList<byte[], byte[]> updates = new PairList<>();
		if (parent == null) {
			commit = dataLayout.createInitialBranchCommitInfo(commitName, store);
		} else {
			List<byte[]> deltaPredecessors = new ArrayList<>();
			deltaPredecessors.add(parent.getCommitNameForDataKeys());
			byte[][] parentPredecessors = parent.getAllDeltaPredecessorCommitNamesForDataKeys();
			if (parentPredecessors != null) {
				deltaPredecessors.addAll(Arrays.asList(parentPredecessors));
			}
			commit = dataLayout.createParentedBranchCommitInfo(commitName, parent, parent.getCommitName(),
					deltaPredecessors, store);
			if (parent.getStatus() != ECommitStatus.SEALED) {
				updates.add(dataLayout.createCommitInfoKey(parent.getCommitName()),
						parent.cloneWithNewStatus(ECommitStatus.SEALED).serializeToBytes());
			}
		}
		updates.add(dataLayout.createCommitInfoKey(commitName), commit.serializeToBytes());
		updates.add(dataLayout.createBranchHeadKey(parseCommitName(commitName).getFirst()), commitName);
		store.put(updates);
		return commit;
	}

	/** Reads the commit info of the given commit or returns {@code null} if it does not exist. */
	private @Nullable IBranchCommitInfo readCommitInfo(byte @Nullable [] commitName) throws StorageException {
		if (commitName == null) {
			return null;
		}
		return dataLayout.deserializeCommitInfo(store.get(dataLayout.createCommitInfoKey(commitName)));
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * For each branch, the head is moved to the newest commit of the branch at or before the timestamp; a branch
	 * without such a commit loses its head.
	 */
	@Override
	public void performRollback(Map<String, Long> commitIdForBranch) throws StorageException {
		Lock lock = store.obtainLock(COMMIT_LOCK_NAME);
		lock.lock();
		try {
			for (Map.Entry<String, Long> entry : commitIdForBranch.entrySet()) {
				byte[] headKey = dataLayout.createBranchHeadKey(entry.getKey());
				if (store.get(headKey) == null) {
					continue;
				}
				IBranchCommitInfo target = getNewestCommitBeforeOrAt(entry.getKey(), entry.getValue());
				if (target == null || !target.getBranchName().equals(entry.getKey())) {
					store.remove(headKey);
				} else {
					store.put(headKey, target.getCommitName());
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The commits are searched from the head of the branch along the parents, so commits the branch was created from
	 * count as well.
	 */
	@Override
	public @Nullable IBranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long beforeOrAt)
			throws StorageException {
		IBranchCommitInfo commit = readHeadCommit(branchName);
		while (commit != null && commit.getTimestamp() > beforeOrAt) {
			commit = readCommitInfo(commit.getParentCommitName());
		}
		return commit;
	}

	/** {@inheritDoc} */
	@Override
	public List<Long> getAllTimestampsForBranch(String branchName) throws StorageException {
		List<Long> timestamps = new ArrayList<>();
		for (IBranchCommitInfo commit : getCommitInfosForBranch(branchName)) {
			timestamps.add(commit.getTimestamp());
		}
		return timestamps;
	}

	/** {@inheritDoc} Returns {@code null} if the branch does not exist. */
	@Override
	public @Nullable IBranchCommitInfo readHeadCommit(String branchName) throws StorageException {
		return readCommitInfo(store.get(dataLayout.createBranchHeadKey(branchName)));
	}

	/** {@inheritDoc} */
	@Override
	public PairList<String, Long> getAllBranchNamesAndTimestamps() throws StorageException {
		PairList<byte[], byte[]> heads = new PairList<>();
		store.scan(dataLayout.createBranchHeadKey(""), new KeyValueCollectingCallback(heads));
		List<byte[]> headCommitNames = new ArrayList<>(heads.extractSecondList());
		headCommitNames.sort(COMMIT_NAME_COMPARATOR);

		PairList<String, Long> result = new PairList<>();
		for (byte[] commitName : headCommitNames) {
			Pair<String, Long> branchAndTimestamp = parseCommitName(commitName);
			result.add(branchAndTimestamp.getFirst(), branchAndTimestamp.getSecond());
		}
		return result;
	}

	/** {@inheritDoc} The commits are sorted by their names, i.e. by time. */
	@Override
	public List<IBranchCommitInfo> getCommitInfos() throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		store.scan(dataLayout.createCommitInfoKey(ByteArrayUtils.EMPTY_ARRAY), new KeyValueCollectingCallback(entries));
		List<IBranchCommitInfo> commits = new ArrayList<>(entries.size());
		for (byte[] value : entries.extractSecondList()) {
			commits.add(dataLayout.deserializeCommitInfo(value));
		}
		commits.sort(Comparator.comparing(IBranchCommitInfo::getCommitName, COMMIT_NAME_COMPARATOR));
		return commits;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * These are the commits of the branch from its first commit up to the head, oldest first.
	 */
	@Override
	public List<IBranchCommitInfo> getCommitInfosForBranch(String branchName) throws StorageException {
		List<IBranchCommitInfo> commits = new ArrayList<>();
		IBranchCommitInfo commit = readHeadCommit(branchName);
		while (commit != null && commit.getBranchName().equals(branchName)) {
			commits.add(commit);
			commit = readCommitInfo(commit.getParentCommitName());
		}
		Collections.reverse(commits);
		return commits;
	}

	/** {@inheritDoc} Returns {@code null} if the commit does not exist. */
	@Override
	public @Nullable IBranchCommitInfo readCommit(String branchName, long timeStamp) throws StorageException {
		return readCommitInfo(createCommitName(branchName, timeStamp));
	}

	/** {@inheritDoc} */
	@Override
	public boolean commitExists(String branchName, long timeStamp) throws StorageException {
		return store.get(dataLayout.createCommitInfoKey(createCommitName(branchName, timeStamp))) != null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() throws StorageException {
		// Every entry belongs to a commit, so only a store without commits needs the scan over all keys.
		if (!StorageUtils.listKeysStartingWith(dataLayout.createCommitInfoKey(ByteArrayUtils.EMPTY_ARRAY), store)
				.isEmpty()) {
			return false;
		}
		return StorageUtils.listKeys(store).isEmpty();
	}

	/** Returns the keys of all branch head pointers in the given store. */
	protected List<byte[]> getHeadKeys(IStore store) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(dataLayout.createBranchHeadKey(""), new KeyCollectingCallback(keys));
		return keys;
	}

	/**
	 * Recomputes the head pointer of the given branch after commits have been deleted: if the head commit no longer
	 * exists, the head moves to the newest remaining commit of the branch that is not newer than the old head, or is
	 * removed if there is none.
	 */
	protected void recalculateHeadCommitPointer(String branchName) throws StorageException {
		Lock lock = store.obtainLock(COMMIT_LOCK_NAME);
		lock.lock();
		try {
			byte[] headKey = dataLayout.createBranchHeadKey(branchName);
			byte[] headCommitName = store.get(headKey);
			if (headCommitName != null && readCommitInfo(headCommitName) != null) {
				return;
			}

			long maxTimestamp = Long.MAX_VALUE;
			if (headCommitName != null) {
				maxTimestamp = parseCommitName(headCommitName).getSecond();
			}
			IBranchCommitInfo newHead = null;
			for (IBranchCommitInfo commit : getCommitInfos()) {
				if (commit.getBranchName().equals(branchName) && commit.getTimestamp() <= maxTimestamp) {
					newHead = commit;
				}
			}

			if (newHead == null) {
				store.remove(headKey);
			} else {
				store.put(headKey, newHead.getCommitName());
			}
		} finally {
			lock.unlock();
		}
	}
}
