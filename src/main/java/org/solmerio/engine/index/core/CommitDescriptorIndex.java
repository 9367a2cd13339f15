package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index for commit descriptors.
 */
@Index(name = CommitDescriptorIndex.NAME, options = EStorageOption.COMMIT_ISOLATED)
public class CommitDescriptorIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** Name. */
	public static final String NAME = "commit-descriptors";

	/** Key under which the default branch name is stored in the store. */
	private static final String DEFAULT_BRANCH_NAME_KEY = "##default-branch##";

	/** Constructor. */
	public CommitDescriptorIndex(IStore store) {
		super(store);
	}

	/** Inserts the given commit. All of its parents must already exist. */
	public void insertCommit(ParentedCommitDescriptor commit) throws StorageException {
		for (CommitDescriptor parent : commit.getParentCommits()) {
			// A self-reference would make the commit its own ancestor and break history walks that
			// follow parents.
			CCSMAssert.isFalse(parent.equals(commit), "May not be parent of itself!");
			// Parents must be inserted before their children, so every stored parent reference can
			// be resolved by getCommit.
			CCSMAssert.isNotNull(getCommit(parent),
					"Encountered non-existing parent " + parent + " of commit " + commit);
		}

		// avoid potential mutations
		commit = ParentedCommitDescriptor.cleanCopyOf(commit);
		// The key is branch name plus timestamp, so inserting a second commit with the same branch
		// and timestamp overwrites the first.
		store.put(commit.toBranchTimestampKey(), StorageUtils.serialize(commit));
	}

	/**
	 * Retrieves the commit stored for exactly the given descriptor. This method
	 * may return <code>null</code> if no such commit is stored.
	 * 
	 * @throws StorageException
	 */
	public ParentedCommitDescriptor getCommit(CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.get(commit.toBranchTimestampKey()));
	}

	/**
	 * Retrieves the commits matching the given descriptors. <b>Note:</b> The
	 * result will contain a subset of the given descriptors
	 */
	public List<ParentedCommitDescriptor> getCommits(List<CommitDescriptor> commits) throws StorageException {
		List<byte[]> rawKeys = CollectionUtils.map(commits, CommitDescriptor::toBranchTimestampKey);
		return getCommitsForKeys(rawKeys);
	}

	/** Retrieves and deserializes the commits stored under the given keys. */
	private List<ParentedCommitDescriptor> getCommitsForKeys(List<byte[]> commitKeys)
			throws StorageException {
		return CollectionUtils.mapWithException(store.get(commitKeys), commit -> StorageUtils.deserialize(commit));
	}

	/** Returns a list with all commit descriptors in this index. */
	public List<ParentedCommitDescriptor> getAllCommits() throws StorageException {
		// The default branch name shares this store with the commits, so its key is excluded;
		// otherwise its value would be deserialized as a commit.
		byte[] ignoredKey = StringUtils.stringToBytes(DEFAULT_BRANCH_NAME_KEY);
		List<byte[]> commitKeys = CollectionUtils.filter(StorageUtils.listKeys(store),
				key -> !Arrays.equals(ignoredKey, key));
		return getCommitsForKeys(commitKeys);
	}

	/** Returns all commits on the given branch, in ascending order. */
	public List<ParentedCommitDescriptor> getCommitsForBranch(String branchName) throws StorageException {
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// Make sure only the commits for this exact branch are found.
				// Otherwise, a branch name test, for example, would also find
				// commits for the hypothetical "test2" branch (if it existed).
				if (CommitDescriptorIndex.keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
					commits.add(StorageUtils.deserialize(value));
				}
			}
		};

		// A prefix scan on the branch name also visits longer branch names such as "test2" for
		// "test", which the callback filters out by key length.
		store.scan(StringUtils.stringToBytes(branchName), callback);

		// Exceptions raised inside the callback are collected during the scan and rethrown only
		// here, after the scan has finished.
		callback.throwCaughtException();

		// Sorting by natural order makes the result ascending regardless of the order the store
		// returns entries in.
		Collections.sort(commits);
		return commits;
	}

	/**
	 * Traverses and collects parented commit descriptors for a downwards mark
	 * and sweep. Collects starting from the last commit to consider (including)
	 * in the commit history down to a given lower timestamp boundary
	 * (excluding).
	 */
	public class CommitHistoryScanner {

		/** Frontier of commits to be traversed. */
		private PriorityQueue<CommitDescriptor> unresolvedCommits = new PriorityQueue<>(
				(c1, c2) -> -c1.compareTo(c2));
		/** Set of all commits we have visited. */
		private HashSet<CommitDescriptor> encounteredCommits = new HashSet<>();
		/** Cache used for storing commit information during the traversal. */
		private final HashMap<CommitDescriptor, byte[]> commitCache = new HashMap<>();

		private final CommitDescriptor latestCommitToConsider;

		/**
		 * Current lower boundary timestamp boundary for the commits to traverse
		 * (exclusive).
		 */
		private long lowerTimestampBoundary;
		/**
		 * Stays false while no commit exists at or before the boundary, so a later scan with a
		 * wider range repeats the lookup.
		 */
		private boolean foundFirstCommit = false;

		/**
		 * Constructor. Initializes a {@link CommitHistoryScanner} object which
		 * can traverse the commit for the commit history starting from the last
		 * commit to consider.
		 */
		private CommitHistoryScanner(CommitDescriptor latestCommitToConsider) {
			this.latestCommitToConsider = latestCommitToConsider;
			// The boundary starts at the latest commit's timestamp, so nothing is collected until
			// a range is scanned. Each call widens it further down, e.g. latest 1000,
			// scanTimeRange(300) gives 700, then scanTimeRange(200) gives 500.
			this.lowerTimestampBoundary = latestCommitToConsider.getTimestamp();
		}

		/**
		 * Collects a specific range of parented commits for a downwards mark
		 * and sweep. Collects starting from the last commit to consider beyond
		 * the lower timestamp boundary and inside the timestamp range.
		 * 
		 * @param timestampRange
		 *            The timestamp range to scan for.
		 * @param commitDescriptorConsumer
		 *            Consumer of the parented commit descriptors.
		 */
		public void scanTimeRange(long timestampRange, Consumer<ParentedCommitDescriptor> commitDescriptorConsumer)
				throws StorageException {
			CCSMAssert.isTrue(timestampRange >= 0, "Can't scan negative time range.");

			// Update the lower timestamp boundary according to scan range.
			lowerTimestampBoundary = Math.max(0, lowerTimestampBoundary - timestampRange);

			// Uses the already lowered boundary, so a first commit exactly at the boundary is
			// queued but only consumed by a later, wider scan.
			loadFirstCommitIfNeeded();

			CommitDescriptor unresolvedCommit = unresolvedCommits.peek();
			// The queue yields the newest commit first, so the loop stops at the first commit not
			// above the boundary; older entries stay queued for the next call.
			while (unresolvedCommit != null && unresolvedCommit.getTimestamp() > lowerTimestampBoundary) {

				// Find parented commit in info list
				ParentedCommitDescriptor resolvedCommit = getParentedCommit(unresolvedCommit);

				CCSMAssert.isNotNull(resolvedCommit,
						"Inconsistent commit cache or commit index encountered while collecting commit history.");

				// Consume the currently processed commit.
				commitDescriptorConsumer.accept(resolvedCommit);

				// Update set of unresolved commits, exclude commits we have
				// already seen
				Set<CommitDescriptor> newCommits = CollectionUtils.differenceSet(resolvedCommit.getParentCommits(),
						encounteredCommits);
				// Encountered commits are skipped, so a parent reached through several merge paths
				// is queued and consumed only once.
				unresolvedCommits.addAll(newCommits);
				encounteredCommits.addAll(newCommits);

				// Removes the processed commit only after its parents have been queued.
				unresolvedCommits.poll();
				unresolvedCommit = unresolvedCommits.peek();
			}
		}

		/**
		 * If it hasn't been done already, we fetch the first commits of the
		 * history and prepare all datastructures which are needed for further
		 * traversal.
		 */
		private void loadFirstCommitIfNeeded() throws StorageException {
			if (foundFirstCommit) {
				return;
			}

			Optional<CommitDescriptor> firstCommitInHistory = getFirstActualCommitBeforeOrAt(latestCommitToConsider,
					lowerTimestampBoundary);

			foundFirstCommit = firstCommitInHistory.isPresent();

			firstCommitInHistory.ifPresent(unresolvedCommits::add);
			firstCommitInHistory.ifPresent(encounteredCommits::add);
		}

		/**
		 * Returns the lower timestamp boundary of this
		 * {@link CommitHistoryScanner}.
		 */
		public long getLowerTimestampBoundary() {
			return lowerTimestampBoundary;
		}

		/**
		 * Retrieves the parents of a commit descriptor and saves them in the
		 * {@link ParentedCommitDescriptor} object. It also saves the given
		 * {@link CommitDescriptor} in this object. To make the result more
		 * useful, we don't query the CommitDescriptorIndex but we use a cache.
		 * On a cache miss, we require all commits on this connected branch and
		 * save them in the cache.
		 * 
		 * @param commitWithoutParents
		 *            the commit descriptor of which all parents are queried.
		 * @return the parented commit descriptor containing the commit
		 *         descriptor and all its parents.
		 */
		private ParentedCommitDescriptor getParentedCommit(CommitDescriptor commitWithoutParents)
				throws StorageException {
			// store all commits of the branch if commit is not already in cache
			if (!commitCache.containsKey(commitWithoutParents)) {
				// Loads the whole branch segment from the current boundary up to this commit, so
				// later commits on the same segment are cache hits.
				loadAllCommitsOnBranchIntoCache(commitWithoutParents, lowerTimestampBoundary, commitCache);
			}

			// we now deserialize the commit represented as a byte array
			return StorageUtils.deserialize(commitCache.get(commitWithoutParents));
		}
	}

	/** Returns a {@link CommitHistoryScanner} for the given final commit. */
	public CommitHistoryScanner getCommitHistoryCollector(CommitDescriptor lastCommitToConsider) {
		// Each scanner keeps its queue, cache and boundary; repeated scans on the same instance
		// continue where the previous one stopped.
		return new CommitHistoryScanner(lastCommitToConsider);
	}

	/**
	 * Collects all parented commit descriptors for a downwards mark and sweep.
	 * Collects starting from the last commit to consider (including) in the
	 * commit history down to a given lower timestamp boundary (excluding).
	 * 
	 * @param lastCommitToConsider
	 *            The last commit to consider (inclusive).
	 * @param lowerTimestampBoundary
	 *            Lower timestamp boundary (exclusive).
	 * @throws StorageException
	 */
	public List<ParentedCommitDescriptor> getCommitHistory(CommitDescriptor lastCommitToConsider,
			long lowerTimestampBoundary) throws StorageException {

		CommitHistoryScanner commitHistoryScanner = getCommitHistoryCollector(lastCommitToConsider);

		List<ParentedCommitDescriptor> result = new ArrayList<>();

		// Chosen so the scanner's boundary lands exactly on lowerTimestampBoundary, e.g. latest
		// 1000 and lower 400 give a range of 600. A lower bound above the latest timestamp gives a
		// negative range and fails the assertion.
		long timeRange = lastCommitToConsider.getTimestamp() - lowerTimestampBoundary;
		commitHistoryScanner.scanTimeRange(timeRange, result::add);

		// The traversal yields commits newest first across branches, so the result is re-sorted
		// into ascending order.
		return CollectionUtils.sort(result);
	}

	/** Returns the latest commit for the given branch name. */
	public Optional<ParentedCommitDescriptor> getLatestCommitForBranch(String branchName) throws StorageException {
		// Branch commits are sorted ascending, so the last one is the latest.
		return Optional.ofNullable(CollectionUtils.getLast(getCommitsForBranch(branchName)));
	}

	/**
	 * Collects all commit descriptors for a downwards mark and sweep. Collects
	 * starting from the <i>child</i> commit (including) in the commit history
	 * down to a given lower timestamp boundary (excluding), following only the
	 * first parent of each commit.
	 */
	public List<CommitDescriptor> getCommitHistoryWithFirstParentCommits(
			CommitDescriptor child,
			long lowerTimestampBoundary) throws StorageException {

		ArrayList<CommitDescriptor> parents = new ArrayList<>();
		// The child is always included, even if it is not stored or lies at or below the boundary.
		parents.add(child);

		ParentedCommitDescriptor current = getCommit(child);
		HashMap<CommitDescriptor, byte[]> commitCache = new HashMap<>();

		while (current != null) {
			CommitDescriptor parentCommit = current.getFirstParentCommit();
			// A commit without parents ends the walk.
			if (parentCommit == null) {
				break;
			}

			// store all commits of the branch if commit is not already in cache
			if (!commitCache.containsKey(parentCommit)) {
				// Loads the parent's branch from the boundary up to the parent, so following first
				// parents on the same branch needs no further scans.
				loadAllCommitsOnBranchIntoCache(parentCommit, lowerTimestampBoundary, commitCache);
			}

			// if commit is not on the connected branch
			if (!commitCache.containsKey(parentCommit)) {
				// The parent was not found between the boundary and its own timestamp, so the walk
				// ends.
				break;
			}

			// we get the first parent as the commit is (for sure) from the same
			// branch
			current = StorageUtils.deserialize(commitCache.get(parentCommit));

			// The boundary is exclusive, so a commit exactly at it is not added.
			if (current.getTimestamp() <= lowerTimestampBoundary) {
				break;
			}

			parents.add(current);
		}

		return parents;
	}

	/**
	 * This method stores all commits of the given branch that fall in the range
	 * of the given timestamp boundary.
	 */
	private void loadAllCommitsOnBranchIntoCache(CommitDescriptor child, long lowerTimestampBoundary,
			HashMap<CommitDescriptor, byte[]> cache) throws StorageException {
		String branchName = child.getBranchName();
		// The end key is one timestamp past the child, so the child's own key lies inside the
		// scanned range.
		store.scan(
				// the start and end key must come from the _branch_ descriptor,
				// otherwise, we'd skip commits at lowerTimestampBoundary; commits have positive
				// timestamps, so a boundary of 0 (the whole history) starts at 1
				new CommitDescriptor(branchName, Math.max(1, lowerTimestampBoundary)).toBranchTimestampKey(),
				child.cloneWithIncrementedTimestamp().toBranchTimestampKey(),
				(key, value) -> {
					if (CommitDescriptorIndex.keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
						// The callback writes to a shared collection under a lock in case the
						// store invokes it from several threads.
						synchronized (cache) {
							cache.put(CommitDescriptor.fromBranchTimestampKey(key), value);
						}
					}
				});
	}

	/**
	 * Returns the first <i>actually present</i> commit before or exactly at the
	 * given commit.
	 * 
	 * @param commit
	 *            the commit for which we want to find the preceding actually
	 *            present commit.
	 * @param lowerTimestampBoundary
	 *            lower timestamp boundary for the search.
	 * 
	 * @return the found commit or nothing, if none was found.
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit,
			long lowerTimestampBoundary) throws StorageException {

		List<CommitDescriptor> keys = new ArrayList<>();

		long upperTimestampBoundary = commit.getTimestamp();

		// Skipping the increment at Long.MAX_VALUE avoids overflow to Long.MIN_VALUE, which would
		// put the end key before the start key.
		if (upperTimestampBoundary < Long.MAX_VALUE) {
			upperTimestampBoundary += 1;
		}

		String branchName = commit.getBranchName();
		store.scanKeys(
				// the start and end key must come from the _branch_ descriptor,
				// otherwise, we'd skip commits at lowerTimestampBoundary; commits have positive
				// timestamps, so a boundary of 0 (the whole history) starts at 1
				new CommitDescriptor(branchName, Math.max(1, lowerTimestampBoundary)).toBranchTimestampKey(),
				new CommitDescriptor(branchName, upperTimestampBoundary).toBranchTimestampKey(),
				(key, value) -> {
					if (CommitDescriptorIndex.keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
						synchronized (keys) {
							keys.add(CommitDescriptor.fromBranchTimestampKey(key));
						}
					}
				});

		// Empty when the branch has no commit between the lower boundary and the given timestamp.
		if (keys.isEmpty()) {
			return Optional.empty();
		}

		// The largest key by natural order is the latest commit at or before the given one.
		return Optional.of(Collections.max(keys));
	}

	/**
	 * Returns whether the key length matches the length of this branch name
	 * exactly. This is useful if the remaining timestamp should not be allowed
	 * to vary. For example, this test is used to ensure that no more bytes are
	 * matched than the timestamp. For example, "trunk-1" would match "trunk"
	 * and "trunk-", so we need to make sure that "trunk-1" is not allowed
	 * because it should be a separate branch.
	 */
	static boolean keyLengthMatchesBranchNameLengthExactly(byte[] key, String branchName) {
		// The timestamp value does not matter here; only the length of a key for this branch name
		// is compared.
		byte[] branchTimestampKeyFromBranchName = new CommitDescriptor(branchName, 1).toBranchTimestampKey();
		return key.length == branchTimestampKeyFromBranchName.length;
	}

	/**
	 * Returns <b>all</b> commit descriptors for the given branch between the
	 * given start commit (exclusive) and the given end commit (inclusive).
	 * 
	 * @param startCommitDescriptor
	 *            is exclusive
	 * @param endCommitDescriptor
	 *            is inclusive
	 */
	public List<CommitDescriptor> getAllCommitsOnBranchBetween(CommitDescriptor startCommitDescriptor,
			CommitDescriptor endCommitDescriptor)
					throws StorageException {

		// Equal timestamps are rejected as well, since the start is exclusive and the end
		// inclusive.
		CCSMAssert.isTrue(startCommitDescriptor.getTimestamp() < endCommitDescriptor.getTimestamp(),
				"Start commit must be before end commit");
		CCSMAssert.isTrue(startCommitDescriptor.getBranchName().equals(endCommitDescriptor.getBranchName()),
				"Can only get commit range for one specific branch, however two different branches were given: "
						+ startCommitDescriptor.getBranchName() + ", " + endCommitDescriptor.getBranchName());

		String branchName = startCommitDescriptor.getBranchName();

		List<CommitDescriptor> commitDescriptors = new ArrayList<>();
		store.scanKeys(
				// we start with the _next_ timestamp, because start is
				// exclusive. Note that the commit may not necessarily be
				// present, but what is important is that _after_ this timestamp
				// we may only find commits which are later than the start.
				// For that to be true, the given start must be after this one.
				startCommitDescriptor.cloneWithIncrementedTimestamp().toBranchTimestampKey(),
				// the endCommitDescriptor is inclusive
				endCommitDescriptor.toBranchTimestampKey(),
				(key, value) -> {
					if (CommitDescriptorIndex.keyLengthMatchesBranchNameLengthExactly(key, branchName)) {
						synchronized (commitDescriptors) {
							commitDescriptors.add(CommitDescriptor.fromBranchTimestampKey(key));
						}
					}
				});
		return commitDescriptors;
	}

	/** Sets the name of the default branch. */
	public void setDefaultBranchName(String defaultBranchName) throws StorageException {
		// Stored in the same store as the commits under a reserved key, which getAllCommits skips.
		store.putWithString(DEFAULT_BRANCH_NAME_KEY, StringUtils.stringToBytes(defaultBranchName));
	}

	/**
	 * Returns the name of the default branch. This throws an exception if the
	 * default branch has not yet been set.
	 */
	public String getDefaultBranchName() throws StorageException {
		return Optional.ofNullable(StringUtils.bytesToString(store.getWithString(DEFAULT_BRANCH_NAME_KEY)))
				.orElseThrow(() -> new StorageException("Default branch not yet set"));
	}

	/**
	 * Performs a rollback. The map contains for each branch the timestamp after
	 * which all commits on that branch are deleted.
	 * <p>
	 * If the given map contains exactly 1 pre-commit branch, this means that
	 * that entire branch is deleted.
	 */
	@Override
	public void performRollback(Map<String, Long> upperTimestampBoundaries) throws StorageException {
		if (upperTimestampBoundaries.isEmpty()) {
			return;
		}

		// optimization if it can't be a real branch
		String firstBranchName = CollectionUtils.getAny(upperTimestampBoundaries.keySet());
		// A single pre-commit branch is deleted completely, ignoring its timestamp and skipping
		// the parent consistency check below.
		if (upperTimestampBoundaries.size() == 1 && PreCommitUtils.isPrecommitBranch(firstBranchName)) {
			rollbackPrecommitBranch(firstBranchName);
			return;
		}

		// we now delete all data newer than given timestamps, but we must make
		// sure that no older commit descriptors are deleted, because that would
		// lead to a potential inconsistency.
		Set<CommitDescriptor> deleted = new HashSet<>();
		Set<CommitDescriptor> requiredParents = new HashSet<>();
		// A commit is deleted only if its branch has a boundary and it is newer than that
		// boundary; every kept commit marks its parents as required.
		for (ParentedCommitDescriptor commit : getAllCommits()) {
			Long timestampBoundary = upperTimestampBoundaries.get(commit.getBranchName());
			if (timestampBoundary != null && commit.getTimestamp() > timestampBoundary) {
				deleted.add(commit);
			} else {
				requiredParents.addAll(commit.getParentCommits());
			}
		}

		// Aborts before removing anything if a kept commit still references a deleted one, e.g. a
		// kept commit on another branch whose parent is newer than its branch's boundary.
		if (!CollectionUtils.intersectionSet(deleted, requiredParents).isEmpty()) {
			throw new StorageException("Did not perform rollback as this would lead to missing parent commits.");
		}

		List<byte[]> deleteKeys = CollectionUtils.map(deleted, CommitDescriptor::toBranchTimestampKey);
		store.remove(deleteKeys);
	}

	/** Deletes all commits of the given pre-commit branch. */
	private void rollbackPrecommitBranch(String branchName) throws StorageException {
		List<byte[]> toDelete = new ArrayList<>();

		byte[] prefix = StringUtils.stringToBytes(branchName);
		// the branch name followed by an 8 byte timestamp; keys of other
		// branches sharing this prefix have a different length
		int expectedLength = prefix.length + 8;

		store.scanKeys(prefix, (key, value) -> {
			// Only keys of exactly this branch's length are deleted, which leaves branches whose
			// names merely start with this name untouched.
			if (key.length == expectedLength) {
				synchronized (toDelete) {
					toDelete.add(key);
				}
			}
		});

		if (!toDelete.isEmpty()) {
			store.remove(toDelete);
		}
	}
}
