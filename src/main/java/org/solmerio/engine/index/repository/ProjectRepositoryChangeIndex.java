package org.solmerio.engine.index.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Index storing the changes of repository content on a per-project basis.
 */
@Index(name = ProjectRepositoryChangeIndex.INDEX_NAME, options = { EStorageOption.COMMIT_ISOLATED })
public class ProjectRepositoryChangeIndex extends RepositoryChangeIndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "project-repositorychanges";

	private static final String RETRIEVAL_STATUS_KEY = "retrieval-status";

	private static final String LIVE_BRANCHES_KEY_PREFIX = "live-branches:";

	/** Constructor. */
	public ProjectRepositoryChangeIndex(IStore store) {
		super(store);
	}

	/** Returns the stored repository status, or an empty status if none is stored. */
	public ProjectRepositoryStatus getRepositoryStatus() throws StorageException {
		ProjectRepositoryStatus repositoryStatus = (ProjectRepositoryStatus) StorageUtils
				.deserialize(store.getWithString(RETRIEVAL_STATUS_KEY));
		if (repositoryStatus == null) {
			return new ProjectRepositoryStatus();
		}
		return repositoryStatus;
	}

	/**
	 * Merges the contents of the commit tree into the stored repository status.
	 *
	 * @param commitTree
	 *            The commit tree to be merged into the status.
	 */
	public void mergeCommitTree(CommitTree commitTree, String connectionIdentifier) throws StorageException {
		// The lock makes the read, merge and write of the shared status one step, so concurrent
		// merges from several connections do not drop each other's branches.
		Lock lock = store.obtainLock("merge-commit-tree");
		lock.lock();
		try {
			ProjectRepositoryStatus repositoryStatus = (ProjectRepositoryStatus) StorageUtils
					.deserialize(store.getWithString(RETRIEVAL_STATUS_KEY));
			// The first merge also fixes the default branch name; later merges only add known
			// branch names and never change the default.
			if (repositoryStatus == null) {
				repositoryStatus = new ProjectRepositoryStatus(commitTree);
			} else {
				repositoryStatus.mergeIn(commitTree);
			}
			// Live branches are replaced, not merged, with the union over every connection's
			// stored list.
			repositoryStatus.setLiveBranchNames(updateAndDetermineLiveBranches(commitTree, connectionIdentifier));
			store.putWithString(RETRIEVAL_STATUS_KEY, StorageUtils.serialize(repositoryStatus));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stores the live branches of the given commit tree for its connection and returns the live
	 * branches of all connections.
	 */
	private Set<String> updateAndDetermineLiveBranches(CommitTree commitTree, String connectionIdentifier)
			throws StorageException {
		// Each connection overwrites only its own entry, so a branch no longer live there
		// disappears, while other connections' branches stay.
		store.putWithString(LIVE_BRANCHES_KEY_PREFIX + connectionIdentifier,
				StorageUtils.serialize(new ArrayList<>(CollectionUtils.sort(commitTree.getLiveBranchNames()))));

		Set<String> liveBranches = new HashSet<>();
		// Accumulate all live branches from all of the connections
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] keyBytes, byte[] valueBytes) throws StorageException {
				liveBranches.addAll(StorageUtils.deserializeStringList(valueBytes));
			}

		};
		// The callback catches storage exceptions inside the scan; rethrowing them afterwards
		// keeps a failed read from giving a partial set silently.
		store.scan(LIVE_BRANCHES_KEY_PREFIX, callback);
		callback.throwCaughtException();
		return liveBranches;
	}

	/**
	 * Repository status, storing the default branch, the known branches and the live branches.
	 */
	public static class ProjectRepositoryStatus implements Serializable {

		/** Serial constant */
		private static final long serialVersionUID = 1;

		private final String defaultBranchName;

		private final Set<String> branchNames = new HashSet<>();

		/** The set of live branch names of all connections. */
		private Set<String> liveBranchNames = new HashSet<>();

		/** When nothing is known about a repository, create basic information. */
		public ProjectRepositoryStatus() {
			// A null default branch means no commit tree has been merged yet.
			defaultBranchName = null;
		}

		/** Creates the status from the given commit tree. */
		public ProjectRepositoryStatus(CommitTree commitTree) {
			defaultBranchName = commitTree.getDefaultBranchName();
			mergeIn(commitTree);
		}

		/** Merge the given commit tree into this repository status. */
		public void mergeIn(CommitTree commitTree) {
			// Branch names are only ever added here; a branch removed from the repository stays
			// known.
			branchNames.addAll(commitTree.getKnownBranchNames());
		}

		/**
		 * Returns the default branch of the repository connection this status is associated to.
		 */
		public String getDefaultBranchName() {
			return defaultBranchName;
		}

		/** Returns all known branch names of this repository. */
		public Set<String> getBranchNames() {
			return branchNames;
		}

		/**
		 * Returns the set of live branches. See {@link #liveBranchNames}
		 */
		public Set<String> getLiveBranchNames() {
			return liveBranchNames;
		}

		/**
		 * Sets the passed set of branches as the set of live branches of this repository. See
		 * {@link #liveBranchNames}
		 */
		private void setLiveBranchNames(Set<String> liveBranchNames) {
			this.liveBranchNames = liveBranchNames;
		}

		/** Returns the known branch names without pre-commit branches. */
		public Set<String> getNonPrecommitBranchNames() {
			return CollectionUtils.filterToSet(branchNames, name -> !PreCommitUtils.isPrecommitBranch(name));
		}

	}
}
