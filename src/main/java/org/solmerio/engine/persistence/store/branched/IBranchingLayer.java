package org.solmerio.engine.persistence.store.branched;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A layer implementing branching on top of a plain {@link IStore}. Store commits
 * are organized with the following structure:<br>
 * <ul>
 * <li>A commit is named by the time at which all data in the commit has been
 * written completed</li>
 * <li>Commit names (or, to be more precise, their binary representations via
 * {@link PersistenceUtils#exportTimestamp(long)}) form a lexicographically
 * increasing and continuous sequence, regardless of the branch. In order for
 * this to work, commits can only be created on top of the latest commit of a
 * given branch.
 * <li>Each branch is a sequence of commits, so that each new commit belongs to
 * exactly one branch and each branch contains a sequence of consecutive commits
 * within the global commit chain.</li>
 * <li>The global commit chain also contains commits not belonging to any branch
 * (marked as "dangling" commits), which cannot be reached except by time travel
 * i.e., by performing a rollback to a certain commit name.</li>
 *
 * One consequence of commit names being continuous is that time travel can be
 * performed by simply moving one or more branch heads to a given commit name
 * (without modifying the existing commit chain).
 */
public interface IBranchingLayer {

	/**
	 * Opens a store instance for the given commit. Required initialization on the
	 * store level is performed. Note that the branch opened is purely implied by
	 * the commit (the branch must differ from the default branch in other stores).
	 */
	IStore openStore(HistoryAccessOption historyAccess) throws StorageException;

	/**
	 * Performs a rollback on the historized store to the given store commit, given
	 * by its commit id (which does not have to be the current commit of the
	 * corresponding branch).
	 */
	void performRollback(Map<String, Long> commitIdForBranch) throws StorageException;

	/**
	 * Provides the newest commit info in the given branch whose commit ID is before
	 * or same as the given commit ID (i.e., older or equal to). A null is returned,
	 * if there is not such a commit.
	 */
	@Nullable
	IBranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long beforeOrAt) throws StorageException;

	/** Reads the timestamps of all commits for a given branch. */
	List<Long> getAllTimestampsForBranch(String branchName) throws StorageException;

	/** Reads the current head commit of the given branch. */
	IBranchCommitInfo readHeadCommit(String branchName) throws StorageException;

	/**
	 * Returns the branch names of all branches and their newest values. To ensure a
	 * stable result (e.g., if called simultaneously with operations manipulating the
	 * branches), this is performed within a transaction of the underlying store.
	 * Branches are sorted by their commit name (i.e., the latest commit names are at
	 * the end of the list).
	 */
	PairList<String, Long> getAllBranchNamesAndTimestamps() throws StorageException;

	/** Returns the commit info for all commits. */
	List<IBranchCommitInfo> getCommitInfos() throws StorageException;

	/** Returns the commit info for all commits of the given branch. */
	List<IBranchCommitInfo> getCommitInfosForBranch(String branchName) throws StorageException;

	/** Reads the commit info for the given branch name and timestamp. */
	IBranchCommitInfo readCommit(String branchName, long timeStamp) throws StorageException;

	/** Creates a new instance based on the given storage layer. */
	static IBranchingLayer create(IStore plainStore, SchemaEntry schemaEntry) {
		// The layout decides how commit, head and data keys are laid out in the plain store, so
		// stores written with one layout must keep being opened with the same one.
		ICommitLayeringDataLayout dataLayout;
		// Stores with the backup option get the plain layout, whose keys use readable text
		// prefixes and separators; every other store gets the compact layout.
		if (schemaEntry.usesOption(EStorageOption.BACKUP)) {
			dataLayout = new PlainCommitLayeringDataLayout();
		} else {
			dataLayout = new CompactCommitLayeringDataLayout();
		}

		// The branching layer gets the unwrapped store, and every branch, commit and data entry
		// shares its single key space, told apart only by the layout's key prefixes.
		return new CommitLayeringBranchingLayer(plainStore, dataLayout);
	}

	/**
	 * Reads the values for the given key over all commits/branches. The commits are
	 * given by their IDs (i.e., timestamps). The value in the returned result will
	 * be <code>null</code> for a commit that does not contain the key.<br/>
	 * To ensure consistency of operations also in concurrent environments, this is
	 * performed within a transaction of the underlying store (see
	 * {@link IStore#executeConsistent(java.util.concurrent.Callable)}).
	 * <em>The transaction must have been started from outside this method.</em>
	 */
	List<byte[]> getValues(PairList<String, Long> branchesAndTimestamps, byte[] key) throws StorageException;

	/**
	 * Removes unused data entries.
	 *
	 * @param status
	 *            Used for progress reporting.
	 *
	 * @return The number of data entries removed.
	 */
	long removeOrphanedDataEntries(ICancelable status) throws StorageException, ExecutionCanceledException;

	/** Checks if a certain commit exists. */
	boolean commitExists(String branchName, long timeStamp) throws StorageException;

	/** Determines if the underlying store is completely empty. */
	boolean isEmpty() throws StorageException;

	/**
	 * Scans all keys in all commits and calls the given consumer for each key
	 * found.
	 * <p>
	 * There may be duplicates among the keys, and the order of keys found is not
	 * defined.
	 */
	void scanAllKeysInAllCommits(Consumer<byte[]> keyConsumer) throws StorageException;
}
