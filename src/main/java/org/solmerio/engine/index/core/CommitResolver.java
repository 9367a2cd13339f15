package org.solmerio.engine.index.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * This class is useful to find the first actually present commit before or at a
 * given commit if that commit did not yet exist.
 */
public class CommitResolver {

	/**
	 * Cache of parented commit descriptors for requested commits. The commit is
	 * the key, the value is the actual commit information (available in some
	 * store), if existing.
	 */
	private final Map<CommitDescriptor, ParentedCommitDescriptor> firstActualCommitCache = new HashMap<>();

	/**
	 * Cache of commits without information on a store and the parent commits
	 * visited while walking their history. These parent commits can stem from
	 * any branch. A later lookup for the same commit can start from one of
	 * these known parents instead of walking the whole history again.
	 */
	private final ListMap<CommitDescriptor, CommitDescriptor> commitParentCache = new ListMap<>();

	/**
	 * Retrieves a parented commit descriptor for a specific commit. If the
	 * commit is on an ignored branch, it is returned without parents regardless
	 * of whether it exists in the system.
	 * 
	 * @throws StorageException
	 *             if the commit could not be loaded.
	 */
	public ParentedCommitDescriptor getParentedCommit(CommitDescriptor commit,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		// Commits on ignored branches are returned without any index lookup.
		if (commit.getBranchName().startsWith("-ignored-")) {
			return new ParentedCommitDescriptor(commit, Collections.emptyList());
		}

		// May yield an earlier commit than the requested one if the requested timestamp has no
		// stored commit of its own.
		Optional<ParentedCommitDescriptor> realCommitBeforeOrEqual = getMaybeCachedParentedCommit(commit,
				schemaAwareStorageSystem);
		// Fails when the branch has no commit at or before the requested timestamp.
		CCSMAssert.isPresent(realCommitBeforeOrEqual,
				"Could not load commit info for commit " + commit);
		return realCommitBeforeOrEqual.get();
	}

	/**
	 * Finds the first actually present commit before the given commit for the
	 * given raw history store.
	 * 
	 * @param rawStore
	 *            the raw store which should contain some information. The store
	 *            must only include the history! Otherwise, we would filter out
	 *            data which exists in this store while it is needed.
	 * @throws StorageException
	 *             if an exception occurs while reading from the store.
	 */
	public Optional<CommitDescriptor> resolveCommit(CommitDescriptor commit,
			IStore rawStore, SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		// A null commit resolves to nothing.
		if (commit == null) {
			return Optional.empty();
		}

		// Fast path: the requested commit itself has data on the store.
		if (commitExistsOnStore(commit, rawStore)) {
			return Optional.of(commit);
		}

		// A store without head keys contains no commit to resolve to.
		List<byte[]> allHeadKeys = BranchedStoreUtils.getHeadKeys(rawStore);
		if (allHeadKeys.isEmpty()) {
			return Optional.empty();
		}

		CommitDescriptorIndex commitDescriptorIndex = schemaAwareStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		Optional<ParentedCommitDescriptor> commitDescriptor = getMaybeCachedParentedCommit(commit,
				schemaAwareStorageSystem);

		// The nearest indexed commit at or before the request already exists on the store.
		if (commitDescriptor.isPresent() && commitExistsOnStore(commitDescriptor.get(), rawStore)) {
			return Optional.of(commitDescriptor.get());
		}

		// Without index information there is no history to walk.
		if (!commitDescriptor.isPresent()) {
			return Optional.empty();
		}

		// at this point, there was information for that commit. If no parent
		// has been cached for that commit yet, we just walk parents until we
		// find an existing commit
		if (!commitParentCache.containsCollection(commit)) {
			// Visited parents are cached under the requested commit, not under the resolved
			// descriptor the walk starts from.
			return findParentCommitForStore(commitDescriptor.get(), commitDescriptor.get(), rawStore,
					commitDescriptorIndex);
		}

		// if we have already encountered a historic commit for the given
		// commit, then we can start from any of its parents to reduce the walk
		// overhead
		List<CommitDescriptor> knownParents = commitParentCache.getCollection(commit);
		// Known parents are listed in the order they were visited along the first-parent chain.
		for (CommitDescriptor knownParent : knownParents) {
			if (commitExistsOnStore(knownParent, rawStore)) {
				// This is not correct: There may be an even newer commit on
				// this branch that exists on the store, for example if an older
				// output was committed by mistake.
				return Optional.of(knownParent);
			}
		}

		// none of the known parents exists on the store, so we continue
		// walking from the oldest one
		CommitDescriptor oldestParent = knownParents.stream()
				.min(CommitDescriptor.BY_TIMESTAMP_COMPARATOR).get();

		// The oldest known parent is where the earlier walk stopped, so the walk resumes there
		// instead of starting over.
		return findParentCommitForStore(commit, oldestParent, rawStore, commitDescriptorIndex);
	}

	/**
	 * Finds an existing commit in the given raw store, starting from the given
	 * lookup commit and walking up the first parents until an existing commit
	 * is found. Every commit visited on the way is added to the commit parent
	 * cache for the original commit.
	 * 
	 * @param originalCommit
	 *            the commit which requested the check. Visited parents will be
	 *            added to the cached list of possibly existing commits. This
	 *            may not be the same as the initial lookup commit.
	 * @param lookupCommit
	 *            The initial commit which should be checked for its existence
	 *            when starting.
	 * @param rawStore
	 *            the store to lookup
	 * @param commitDescriptorIndex
	 *            index that is used to find parent commits.
	 */
	private Optional<CommitDescriptor> findParentCommitForStore(CommitDescriptor originalCommit,
			CommitDescriptor lookupCommit, IStore rawStore, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {

		// We can assume that if there is a parent in the commit descriptor
		// index, there must be a matching commit on the head branch too,
		// otherwise the storage system would be in a broken state.
		while (!commitExistsOnStore(lookupCommit, rawStore)) {
			// walk through one parent and check if there is a matching commit
			// on the head.
			// do not exclude previous commits because in case of a merge we
			// may see a very old commit first.
			ParentedCommitDescriptor parentedCommitDescriptor = commitDescriptorIndex.getCommit(lookupCommit);

			// A missing index entry while walking means the index and store disagree, so this
			// fails instead of returning empty.
			if (parentedCommitDescriptor == null) {
				throw new StorageException("Did not find parented commit descriptor for " + lookupCommit);
			}

			List<CommitDescriptor> parents = parentedCommitDescriptor.getParentCommits();
			// Reaching a root commit without finding data on the store resolves to nothing.
			if (parents.isEmpty()) {
				return Optional.empty();
			}

			// follow the first parent
			lookupCommit = parents.get(0);
			// Each step is recorded, so a later call for the same commit can resume from here.
			commitParentCache.add(originalCommit, lookupCommit);
		}

		return Optional.of(lookupCommit);
	}

	/** Retrieves information from the cache or queries index if necessary. */
	private Optional<ParentedCommitDescriptor> getMaybeCachedParentedCommit(CommitDescriptor commit,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		// query cache, o/w query db
		if (!firstActualCommitCache.containsKey(commit)) {
			CommitDescriptorIndex commitDescriptorIndex = schemaAwareStorageSystem
					.openProjectIndex(CommitDescriptorIndex.class, null);

			// A lower boundary of 0 searches the branch's entire history.
			Optional<CommitDescriptor> commitDescriptor = commitDescriptorIndex
					.getFirstActualCommitBeforeOrAt(commit, 0L);

			if (!commitDescriptor.isPresent()) {
				// Misses are not cached, so every later request for this commit queries the index
				// again.
				return Optional.empty();
			}

			// Hits are cached under the requested descriptor and never evicted for the lifetime of
			// this resolver.
			firstActualCommitCache.put(commit, commitDescriptorIndex.getCommit(commitDescriptor.get()));
		}

		return Optional.of(firstActualCommitCache.get(commit));
	}

	/**
	 * Returns whether the given commit already exists on the given store.
	 * 
	 * @throws StorageException
	 *             if reading the store keys fails
	 */
	private static boolean commitExistsOnStore(CommitDescriptor commit, IStore rawStore) throws StorageException {
		byte[] commitName = BranchedStoreUtils.createCommitName(commit.getBranchName(), commit.getTimestamp());
		return BranchedStoreUtils.commitExists(commitName, rawStore);
	}

	/**
	 * Returns the most recent commit which exists on the corresponding store of
	 * the given index.
	 * 
	 * @see #resolveCommit(CommitDescriptor, IStore, SchemaAwareStorageSystem)
	 * @throws StorageException
	 */
	public CommitDescriptor resolveCommit(CommitDescriptor commit,
			Class<? extends IStorageIndex> indexClass, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// The store name is taken from the index class's Index annotation.
		return resolveCommit(commit, indexClass, indexClass.getAnnotation(Index.class).name(), projectStorageSystem);
	}

	/**
	 * Returns the most recent commit which exists on the corresponding store of
	 * the given index. If the commit still exists, it will be returned.
	 * Otherwise, it will walk the index's commit history until it finds a
	 * commit that belongs to the index.
	 * 
	 * @param indexName
	 *            the name of the index's corresponding store.
	 * 
	 * @return The most recent existing commit on the store, or the given commit
	 *         if no commit exists on the store.
	 */
	public CommitDescriptor resolveCommit(
			CommitDescriptor commit,
			Class<? extends IStorageIndex> indexClass,
			String indexName,
			SchemaAwareStorageSystem storageSystem) throws StorageException {

		IStore rawStore = storageSystem.getSchema().applyStoreOptions(
				new SchemaEntry(indexClass, indexClass.getAnnotation(Index.class)),
				storageSystem.openStore(indexName),
				true, null);
		Optional<CommitDescriptor> resolved = resolveCommit(commit, rawStore, storageSystem);
		// Falls back to the requested commit when nothing on the store can be resolved.
		return resolved.orElse(commit);
	}

	/**
	 * Returns the most recent commit which exists on the corresponding store of
	 * the given index.
	 * 
	 * @see #resolveCommit(CommitDescriptor, IStore, SchemaAwareStorageSystem)
	 * @throws StorageException
	 */
	public CommitDescriptor resolveCommit(
			HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass,
			SchemaAwareStorageSystem storageSystem) throws StorageException {

		return resolveCommit(convertToCommit(historyAccessOption), indexClass, storageSystem);
	}

	/**
	 * Returns the most recent commit which exists on the corresponding store of
	 * the given index.
	 * 
	 * @see #resolveCommit(CommitDescriptor, Class, String,
	 *      SchemaAwareStorageSystem)
	 * @throws StorageException
	 */
	public CommitDescriptor resolveCommit(
			HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass,
			String indexName,
			SchemaAwareStorageSystem storageSystem) throws StorageException {

		return resolveCommit(convertToCommit(historyAccessOption), indexClass, indexName, storageSystem);
	}

	/**
	 * Converts an {@link HistoryAccessOption} to a {@link CommitDescriptor} on
	 * the respective branch. If the access option points to the HEAD, a
	 * {@link CommitDescriptor} with the latest timestamp is returned.
	 */
	private static CommitDescriptor convertToCommit(HistoryAccessOption historyAccessOption) {
		String branchName = historyAccessOption.getBranchName();

		if (historyAccessOption.isReadHead()) {
			// A HEAD access maps to the latest commit on the branch.
			return CommitDescriptor.latestOnBranch(branchName);
		}

		return new CommitDescriptor(branchName, historyAccessOption.getTimestamp());
	}
}
