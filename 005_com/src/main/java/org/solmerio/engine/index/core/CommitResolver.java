package org.solmerio.engine.index.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;

/** Class to handle finding the corresponding commit of an entry for an index */
public class CommitResolver {

	/** Caches the first actually resolved commit (and its real parents). */
	private final Map<CommitDescriptor, ParentedCommitDescriptor> firstActualCommitCache = new HashMap<>();

	/**
	 * Maps a commit to the parent commits that were visited while searching for
	 * a commit that exists on a store.
	 */
	private final ListMap<CommitDescriptor, CommitDescriptor> commitParentCache = new ListMap<>();

	/**
	 * Get the actual commit descriptor of a desired commit.
	 */
	public ParentedCommitDescriptor getParentedCommit(CommitDescriptor commit,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		// Branches whose name starts with this prefix bypass the index lookup and resolve to
		// themselves with an empty parent list, so no commit info is needed for them.
		if (commit.getBranchName().startsWith("-ignored-")) {
			return new ParentedCommitDescriptor(commit, Collections.emptyList());
		}
		var realCommitBeforeOrEqual = getMaybeCachedParentedCommit(commit, schemaAwareStorageSystem);
		// Fails hard rather than returning an empty result, unlike resolveCommit, which falls back
		// to the requested commit.
		CCSMAssert.isPresent(realCommitBeforeOrEqual, "Could not load commit info for commit " + commit);
		return realCommitBeforeOrEqual.get();
	}

	/**
	 * Get the actual commit descriptor of a desired commit. If the commit does
	 * not exist on the given store, a parent commit that exists there is
	 * returned. Note that this method takes the entire history of the commit
	 * descriptor into account, considering real commits and store merges.
	 */
	public Optional<CommitDescriptor> resolveCommit(CommitDescriptor commit, IStore rawStore,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		if (commit == null) {
			return Optional.empty();
		}

		// Stop early if we can directly find a matching commit on the current
		// store (the same whenever there are no project store merges).
		if (commitExistsOnStore(commit, rawStore)) {
			// Returned as given, so the timestamp may still be a request such as latest-on-branch
			// rather than a real commit time.
			return Optional.of(commit);
		}

		// If a store does contain no commit at all, it does not contain any
		// data.
		List<byte[]> allHeadKeys = BranchedStoreUtils.getHeadKeys(rawStore);
		// A store without head keys cannot hold a commit anywhere in the history, so walking
		// parents would be wasted work.
		if (allHeadKeys.isEmpty()) {
			return Optional.empty();
		}

		CommitDescriptorIndex commitDescriptorIndex = schemaAwareStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);

		// In normal branched merges without store merges, we will have found
		// this commit already above - here we have to go through the parent
		// history.
		Optional<ParentedCommitDescriptor> commitDescriptor = getMaybeCachedParentedCommit(commit,
				schemaAwareStorageSystem);
		// The cached real commit is tried before any parent walk; its parents from the index are
		// not used here.
		if (commitDescriptor.isPresent() && commitExistsOnStore(commitDescriptor.get(), rawStore)) {
			return Optional.of(commitDescriptor.get());
		}
		if (!commitDescriptor.isPresent()) {
			return Optional.empty();
		}

		// Iterate over the parents of the commit as needed to find a commit on
		// the given store.
		if (!commitParentCache.containsCollection(commit)) {
			// If we have not yet done any iteration, just iterate over the
			// commit thought to be the right one until we find a commit on the
			// store.
			return findParentCommitForStore(commitDescriptor.get(), commitDescriptor.get(), rawStore,
					commitDescriptorIndex);
		} else {
			// If we have done some iteration over the parents already, check
			// all previous parents first before looking for new commits.
			var knownParents = commitParentCache.getCollection(commit);
			// Parents are checked in the order they were cached, which for a single walk is newest
			// first, so the closest stored ancestor wins.
			for (CommitDescriptor parent : knownParents) {
				if (commitExistsOnStore(parent, rawStore)) {
					return Optional.of(parent);
				}
			}
			// If none of the known parents exists on the store, continue
			// further down the branch history, based on the oldest parent we
			// found (the parent with the smallest timestamp).
			var oldestParent = knownParents.stream().min(CommitDescriptor.BY_TIMESTAMP_COMPARATOR).get();
			// Passes the requested commit, not the resolved one, as cache key so later walks
			// append to the same list and resume where this one stopped.
			return findParentCommitForStore(commit, oldestParent, rawStore, commitDescriptorIndex);
		}
	}

	/** Finds and additionally caches a parent commit of the lookup commit descriptor. */
	private Optional<CommitDescriptor> findParentCommitForStore(CommitDescriptor originalCommit, CommitDescriptor lookupCommit,
			IStore rawStore, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// Follows the first parent until a commit on the store is found or the
		// history ends.
		while (!commitExistsOnStore(lookupCommit, rawStore)) {
			// Only the first parent is followed, so commits reachable solely through merge parents
			// are never visited.
			List<CommitDescriptor> parents = commitDescriptorIndex.getCommit(lookupCommit).getParentCommits();
			if (parents.isEmpty()) {
				return Optional.empty();
			}
			lookupCommit = parents.get(0);
			// Every visited parent is recorded, including ones not on this store, so a lookup for
			// another store can reuse them.
			commitParentCache.add(originalCommit, lookupCommit);
		}
		return Optional.of(lookupCommit);
	}

	/** Resolves a commit and caches the result. */
	private Optional<ParentedCommitDescriptor> getMaybeCachedParentedCommit(CommitDescriptor commit,
			SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		// The cache holds only successful lookups; a missing commit is looked up again on every
		// call.
		if (!firstActualCommitCache.containsKey(commit)) {
			CommitDescriptorIndex commitDescriptorIndex = schemaAwareStorageSystem
					.openProjectIndex(CommitDescriptorIndex.class, null);
			Optional<CommitDescriptor> commitDescriptor = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(commit,
					0L);
			if (!commitDescriptor.isPresent()) {
				return Optional.empty();
			}
			firstActualCommitCache.put(commit, commitDescriptorIndex.getCommit(commitDescriptor.get()));
		}
		return Optional.of(firstActualCommitCache.get(commit));
	}

	/**
	 * Existence is checked by branch name and timestamp only, so two descriptors with equal branch
	 * and timestamp count as the same commit.
	 */
	private static boolean commitExistsOnStore(CommitDescriptor commit, IStore rawStore) throws StorageException {
		byte[] commitName = BranchedStoreUtils.createCommitName(commit.getBranchName(), commit.getTimestamp());
		return BranchedStoreUtils.commitExists(commitName, rawStore);
	}

	/**
	 * Resolves a commit descriptor to one where the actual data matching the
	 * given commit exists for the given index.
	 */
	public CommitDescriptor resolveCommit(CommitDescriptor commit, Class<? extends IStorageIndex> indexClass,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// Throws a NullPointerException if the index class lacks the Index annotation.
		return resolveCommit(commit, indexClass, indexClass.getAnnotation(Index.class).name(), projectStorageSystem);
	}

	/**
	 * Resolves a commit descriptor to one where the actual data matching the
	 * given commit exists for the given index.
	 */
	public CommitDescriptor resolveCommit(CommitDescriptor commit, Class<? extends IStorageIndex> indexClass,
			String indexName, SchemaAwareStorageSystem storageSystem) throws StorageException {
		// The raw store is wrapped with the schema's store options for this index, so the
		// existence checks see the same view the index uses.
		IStore rawStore = storageSystem.getSchema().applyStoreOptions(
				new SchemaEntry((Class) indexClass,
						indexClass.getAnnotation(Index.class)),
				storageSystem.openStore(indexName), true, null);
		// When no matching commit is found the requested commit is returned unchanged, so callers
		// cannot tell a resolved commit from a fallback.
		return resolveCommit(commit, rawStore, storageSystem).orElse(commit);
	}

	/**
	 * Resolves a history access option to a commit descriptor, where the actual
	 * data matching the given commit exists for the given index.
	 */
	public CommitDescriptor resolveCommit(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, SchemaAwareStorageSystem storageSystem) throws StorageException {
		return resolveCommit(convertToCommit(historyAccessOption), indexClass, storageSystem);
	}

	/**
	 * Resolves a history access option to a commit descriptor, where the actual
	 * data matching the given commit exists for the given index.
	 */
	public CommitDescriptor resolveCommit(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, String indexName, SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		return resolveCommit(convertToCommit(historyAccessOption), indexClass, indexName, storageSystem);
	}

	private static CommitDescriptor convertToCommit(HistoryAccessOption historyAccessOption) {
		String branchName = historyAccessOption.getBranchName();
		// Reading the head maps to latest-on-branch and ignores the option's timestamp.
		if (historyAccessOption.isReadHead()) {
			return CommitDescriptor.latestOnBranch(branchName);
		}
		return new CommitDescriptor(branchName, historyAccessOption.getTimestamp());
	}
}
