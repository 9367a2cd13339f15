package org.solmerio.engine.persistence.store.branched;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Utility methods for raw branched stores, i.e. stores holding the commits, branch heads and deduplicated data of the
 * {@link CommitLayeringBranchingLayer} (without a view on one commit). The layout of a raw store (see
 * {@link ICommitLayeringDataLayout}) is determined from its content; the methods that create keys without a store use
 * the {@link PlainCommitLayeringDataLayout}, the layout of stores with the backup option and of the stores written by
 * storage migrations.
 */
public final class BranchedStoreUtils {

	/** The plain layout. */
	private static final PlainCommitLayeringDataLayout PLAIN_LAYOUT = new PlainCommitLayeringDataLayout();

	/** The compact layout. */
	private static final CompactCommitLayeringDataLayout COMPACT_LAYOUT = new CompactCommitLayeringDataLayout();

	/** No instances. */
	private BranchedStoreUtils() {
		// utility class
	}

	/**
	 * Returns the layout of the given raw branched store: the layout whose branch heads (or, if there are none, whose
	 * commits) the store holds. An empty store is taken to have the {@link PlainCommitLayeringDataLayout}.
	 */
	public static ICommitLayeringDataLayout determineDataLayout(IStore rawStore) throws StorageException {
		if (!listHeadKeys(PLAIN_LAYOUT, rawStore).isEmpty()) {
			return PLAIN_LAYOUT;
		}
		if (!listHeadKeys(COMPACT_LAYOUT, rawStore).isEmpty()) {
			return COMPACT_LAYOUT;
		}
		if (listCommitKeys(PLAIN_LAYOUT, rawStore).isEmpty() && !listCommitKeys(COMPACT_LAYOUT, rawStore).isEmpty()) {
			return COMPACT_LAYOUT;
		}
		return PLAIN_LAYOUT;
	}

	/** Returns the keys of the branch heads of the given layout in the given store. */
	private static List<byte[]> listHeadKeys(ICommitLayeringDataLayout layout, IStore rawStore)
			throws StorageException {
		return StorageUtils.listKeysStartingWith(layout.createBranchHeadKey(""), rawStore);
	}

	/** Returns the keys of the commit infos of the given layout in the given store. */
	private static List<byte[]> listCommitKeys(ICommitLayeringDataLayout layout, IStore rawStore)
			throws StorageException {
		return StorageUtils.listKeysStartingWith(layout.createCommitInfoKey(ByteArrayUtils.EMPTY_ARRAY), rawStore);
	}

	/** Returns the branching layer on the given raw store (in its layout). */
	private static CommitLayeringBranchingLayer createBranchingLayer(IStore rawStore) throws StorageException {
		return new CommitLayeringBranchingLayer(rawStore, determineDataLayout(rawStore));
	}

	/** Returns the name of the commit at the given timestamp on the given branch. */
	public static byte[] createCommitName(String branchName, long timestamp) {
		return BranchCommitInfoBasedBranchingLayerBase.createCommitName(branchName, timestamp);
	}

	/** Returns the branch name and timestamp of the commit with the given name. */
	public static Pair<String, Long> parseCommitName(byte[] commitName) {
		return BranchCommitInfoBasedBranchingLayerBase.parseCommitName(commitName);
	}

	/** Returns the key of the info of the commit with the given name in the {@link PlainCommitLayeringDataLayout}. */
	public static byte[] commitKey(byte[] commitName) {
		return PLAIN_LAYOUT.createCommitInfoKey(commitName);
	}

	/** Returns the key of the head of the given branch in the {@link PlainCommitLayeringDataLayout}. */
	public static byte[] createHeadKey(String branchName) {
		return PLAIN_LAYOUT.createBranchHeadKey(branchName);
	}

	/** Returns the layout whose commit info keys the given key is one of. */
	private static ICommitLayeringDataLayout layoutOfCommitKey(byte[] commitKey) {
		if (ByteArrayUtils.isPrefix(COMPACT_LAYOUT.createCommitInfoKey(ByteArrayUtils.EMPTY_ARRAY), commitKey)) {
			return COMPACT_LAYOUT;
		}
		return PLAIN_LAYOUT;
	}

	/** Returns the name of the commit whose info is stored under the given key (in any layout). */
	public static byte[] extractCommitNameFromCommitKey(byte[] commitKey) {
		return layoutOfCommitKey(commitKey).extractCommitNameFromCommitInfoKey(commitKey);
	}

	/** Returns the branch name and timestamp of the commit whose info is stored under the given key. */
	public static Pair<String, Long> parseCommitKey(byte[] commitKey) {
		return parseCommitName(extractCommitNameFromCommitKey(commitKey));
	}

	/** Returns the name of the branch whose head is stored under the given key (in any layout). */
	public static String extractBranchNameFromHeadKey(byte[] headKey) {
		if (ByteArrayUtils.isPrefix(COMPACT_LAYOUT.createBranchHeadKey(""), headKey)) {
			return COMPACT_LAYOUT.extractBranchNameFromHeadKey(headKey);
		}
		return PLAIN_LAYOUT.extractBranchNameFromHeadKey(headKey);
	}

	/** Returns the key under which a value is stored once for all commits (see {@link IHashingStore}). */
	public static byte[] createReferenceKey(byte[] value) {
		return CommitLayeringBranchingLayer.createReferenceKey(value);
	}

	/** Returns whether the commit with the given name exists in the given raw store. */
	public static boolean commitExists(byte[] commitName, IStore rawStore) throws StorageException {
		List<byte[]> commitInfos = rawStore
				.get(List.of(PLAIN_LAYOUT.createCommitInfoKey(commitName), COMPACT_LAYOUT.createCommitInfoKey(commitName)));
		return commitInfos.get(0) != null || commitInfos.get(1) != null;
	}

	/** Returns the keys of the heads of all branches in the given raw store. */
	public static List<byte[]> getHeadKeys(IStore rawStore) throws StorageException {
		List<byte[]> headKeys = new ArrayList<>(listHeadKeys(PLAIN_LAYOUT, rawStore));
		headKeys.addAll(listHeadKeys(COMPACT_LAYOUT, rawStore));
		return headKeys;
	}

	/** Returns the keys of the infos of all commits in the given raw store. */
	public static List<byte[]> getCommitKeys(IStore rawStore) throws StorageException {
		return createBranchingLayer(rawStore).getCommitKeys();
	}

	/**
	 * Returns the keys of the infos of all commits of the given branch in the given raw store (including commits that
	 * are no longer reachable from the head after a rollback).
	 */
	public static List<byte[]> getCommitKeysForBranch(IStore rawStore, String branchName) throws StorageException {
		List<byte[]> result = new ArrayList<>();
		for (byte[] commitKey : getCommitKeys(rawStore)) {
			if (parseCommitKey(commitKey).getFirst().equals(branchName)) {
				result.add(commitKey);
			}
		}
		return result;
	}

	/** Returns the info of the commit with the given name, or {@code null} if it does not exist. */
	public static @Nullable BranchCommitInfo readCommit(byte[] commitName, IStore rawStore) throws StorageException {
		ICommitLayeringDataLayout layout = determineDataLayout(rawStore);
		IBranchCommitInfo commitInfo = layout.deserializeCommitInfo(rawStore.get(layout.createCommitInfoKey(commitName)));
		if (commitInfo == null) {
			return null;
		}
		return BranchCommitInfo.of(commitInfo);
	}

	/** Returns the infos of all commits of the given raw store, sorted by time. */
	public static List<BranchCommitInfo> getCommitInfos(IStore rawStore) throws StorageException {
		return toBranchCommitInfos(createBranchingLayer(rawStore).getCommitInfos());
	}

	/** Returns the infos of the commits of the given branch from its first commit up to its head, oldest first. */
	public static List<BranchCommitInfo> getCommitInfosForBranch(IStore rawStore, String branchName)
			throws StorageException {
		return toBranchCommitInfos(createBranchingLayer(rawStore).getCommitInfosForBranch(branchName));
	}

	/** Converts the given commit infos (see {@link BranchCommitInfo#of(IBranchCommitInfo)}). */
	private static List<BranchCommitInfo> toBranchCommitInfos(List<IBranchCommitInfo> commitInfos) {
		List<BranchCommitInfo> result = new ArrayList<>(commitInfos.size());
		for (IBranchCommitInfo commitInfo : commitInfos) {
			result.add(BranchCommitInfo.of(commitInfo));
		}
		return result;
	}

	/**
	 * Returns the newest commit of the given branch (following its parents) at or before the given timestamp, or
	 * {@code null} if there is none.
	 */
	public static @Nullable BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp,
			IStore rawStore) throws StorageException {
		IBranchCommitInfo commitInfo = createBranchingLayer(rawStore).getNewestCommitBeforeOrAt(branchName, timestamp);
		if (commitInfo == null) {
			return null;
		}
		return BranchCommitInfo.of(commitInfo);
	}

	/**
	 * Rolls the given raw store back: the head of each given branch is moved to its newest commit at or before the given
	 * timestamp (see {@link IBranchingLayer#performRollback(Map)}).
	 */
	public static void performRollback(IStore rawStore, Map<String, Long> timestampByBranch) throws StorageException {
		createBranchingLayer(rawStore).performRollback(timestampByBranch);
	}

	/**
	 * Recomputes the heads of all branches of the given raw store, e.g. after commits have been removed or copied
	 * without their heads.
	 */
	public static void recalculateHeadCommitPointers(IStore rawStore) throws StorageException {
		createBranchingLayer(rawStore).recalculateHeadCommitPointers();
	}

	/** Deletes all commits (of all branches) newer than the given timestamp and moves the heads accordingly. */
	public static void deleteCommitsAfter(IStore rawStore, long timestamp) throws StorageException {
		CommitLayeringBranchingLayer branchingLayer = createBranchingLayer(rawStore);
		for (byte[] commitKey : branchingLayer.getCommitKeys()) {
			if (parseCommitKey(commitKey).getSecond() > timestamp) {
				branchingLayer.deleteCommit(commitKey);
			}
		}
		branchingLayer.recalculateHeadCommitPointers();
	}

	/**
	 * Replaces the values in the given list that reference deduplicated values (see
	 * {@link BranchCommitReadingStore#isActualValueOrTombStone(byte[])}) by the referenced values of the given raw store.
	 */
	public static void batchResolveDeduplicationReferences(IStore rawStore, List<byte[]> values)
			throws StorageException {
		ICommitLayeringDataLayout layout = determineDataLayout(rawStore);
		List<Integer> referenceIndexes = new ArrayList<>();
		List<byte[]> dataKeys = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) {
			if (!BranchCommitReadingStore.isActualValueOrTombStone(values.get(i))) {
				referenceIndexes.add(i);
				dataKeys.add(layout.createDataKey(values.get(i)));
			}
		}
		if (dataKeys.isEmpty()) {
			return;
		}
		List<byte[]> dataValues = rawStore.get(dataKeys);
		for (int i = 0; i < referenceIndexes.size(); i++) {
			if (dataValues.get(i) == null) {
				throw new StorageException("Missing data entry for reference of value " + referenceIndexes.get(i));
			}
			values.set(referenceIndexes.get(i), dataValues.get(i));
		}
	}
}
