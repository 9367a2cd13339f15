package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.transaction.TransactionalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.factory.IFactory;

/** Supports modifications of external analysis result stores. */
public class ExternalAnalysisResultsIndexModifier {

	/** The actual storage of the project which may be modified. */
	private final SchemaAwareStorageSystem projectStorageSystem;
	/**
	 * Handle kept beside the schema-aware wrapper so that commit() can publish everything written
	 * through modificationStorageSystem in one step.
	 */
	private final TransactionalStorageSystem transactionalStorageSystem;

	/** A storage system which provides a transactional view of the project store. */
	private final SchemaAwareStorageSystem modificationStorageSystem;

	/** This store contains the unmodified commits. */
	private final IStore inputResultStore;

	/** This store will contain the modified commits. */
	private final IStore outputResultStore;

	/**
	 * Every commit rolled back to in this instance; all of them are folded into one scheduled
	 * rollback job by scheduleRollbackIfNeeded.
	 */
	private final List<CommitDescriptor> rollbackCommits = new ArrayList<>();

	/** Constructor. */
	public ExternalAnalysisResultsIndexModifier(IStorageSystem rawProjectStorageSystem,
			IFactory<IStore, StorageException> tempStoreCreator) throws StorageException {
		// Reads go straight to the project storage, while writes go through the transactional
		// view, so replay always copies from data the rollback has not touched.
		projectStorageSystem = new SchemaAwareStorageSystem(rawProjectStorageSystem);
		transactionalStorageSystem = new TransactionalStorageSystem(rawProjectStorageSystem, tempStoreCreator);
		modificationStorageSystem = new SchemaAwareStorageSystem(transactionalStorageSystem);

		// Input and output are the same logical store, "external-analysis-results", seen without
		// and with the pending modifications.
		inputResultStore = openRawExternalAnalysisResultsIndex(projectStorageSystem);
		outputResultStore = openRawExternalAnalysisResultsIndex(modificationStorageSystem);
	}

	/**
	 * Deletes a single commit from the index.
	 *
	 * @return True if the commit was deleted, false if the commit could not be found.
	 */
	public boolean deleteExistingCommit(CommitDescriptor commitDescriptor) throws StorageException {
		// A null result means the store has no such commit, so nothing is rolled back or changed.
		ParentedCommitDescriptor deleteCommit = HistoryUtils.resolveParentedCommit(inputResultStore, commitDescriptor);
		if (deleteCommit == null) {
			return false;
		}

		// Rollback, effectively deleting the commit.
		CommitDescriptor rollbackCommit = deleteCommit.cloneWithDecrementedTimestamp();
		// Rolling back to one tick before the deleted commit removes it and everything after it on
		// the affected branches; the returned map says what replay has to restore.
		Map<String, Long> timestampByBranch = rollbackTo(rollbackCommit);

		// Remove test gap entry
		@SuppressWarnings("unchecked")
		TestCoverageDeltaIndex index = projectStorageSystem.openProjectIndex(
				TestCoverageDeltaIndex.class, null);
		// Uses the resolved parented descriptor to find the entry.
		index.removeEntry(deleteCommit);

		// Replay all commits on the rolled-back branches starting after the rollback commit.
		replayCommits(timestampByBranch, new IReplayFilter() {

			@Override
			public boolean mayBeReplayed(ParentedCommitDescriptor commit) {
				// We must skip the deleted commit as all its data has been removed from the store, and including it again
				// would essentially undo the deletion.
				return !commit.equals(deleteCommit);
			}

			@Override
			public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor commit) {
				// Commits that had the deleted commit as their parent need to have its parents instead.
				if (!commit.getParentCommits().isEmpty() && deleteCommit.equals(commit.getParentCommits().get(0))) {
					// Only the first parent is checked, so the child inherits the deleted commit's
					// full parent list in place of that first parent.
					return new ParentedCommitDescriptor(commit, deleteCommit.getParentCommits());
				}
				return commit;
			}
		});

		// Nothing written through the transactional view reaches the project storage before this
		// call.
		transactionalStorageSystem.commit();
		return true;
	}

	/**
	 * Deletes all commits of a given partition from the index.
	 */
	public void deleteEntirePartition(String partition) throws StorageException {
		// Commits are read from the unmodified input store, so the partition is matched against
		// the state before any rollback.
		List<ExternalAnalysisCommitInfo> commitInfos = ExternalAnalysisResultIndex.loadCommitInfos(inputResultStore);
		Set<CommitDescriptor> commitsToDelete = new HashSet<>(CollectionUtils.filterAndMap(commitInfos,
				commitInfo -> partition.equals(commitInfo.getPartition()),
				CommitAssociatedObjectBase::getCommit));

		// Remove test gap entries
		@SuppressWarnings("unchecked")
		TestCoverageDeltaIndex index = projectStorageSystem.openProjectIndex(
				TestCoverageDeltaIndex.class, null);
		for (CommitDescriptor commit : commitsToDelete) {
			index.removeEntry(commit);
		}

		// Rollback to include the first deleted commit in each branch.
		Map<String, List<CommitDescriptor>> earliestTimestampByBranch = commitsToDelete.stream()
				.collect(Collectors.groupingBy(CommitDescriptor::getBranchName));
		// One rollback point per branch: the branch's earliest deleted commit minus one tick. For
		// example, deleted commits at 100 and 250 on one branch give a rollback point of 99 on
		// that branch.
		List<CommitDescriptor> firstDeletedCommits = CollectionUtils.map(earliestTimestampByBranch.values(),
				commits -> Collections.min(commits).cloneWithDecrementedTimestamp());
		// All branch rollback points are passed as one combined descriptor, so a single rollback
		// covers every branch.
		Map<String, Long> timestampByBranch = rollbackTo(new RollbackRequestedCommitDescriptor(firstDeletedCommits,
				"Internal in " + ExternalAnalysisResultsIndexModifier.class));

		replayCommits(timestampByBranch, new IReplayFilter() {

			@Override
			public boolean mayBeReplayed(ParentedCommitDescriptor commit) {
				// We must skip the deleted commits as all its data has been removed from the store, and including it again
				// would essentially undo the deletion.
				return !commitsToDelete.contains(commit);
			}

			@Override
			public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor commit) throws StorageException {
				// Commits that had a deleted commit as their parent need to have its parent
				// (or its parent's parent, etc.) instead.
				CommitDescriptor parent = commit.getFirstParentCommit();
				// Follows first parents through chains of consecutive deleted commits until it
				// reaches one that is kept. Every deleted commit was read from the input store, so
				// it is expected to resolve there.
				while (parent != null && commitsToDelete.contains(parent)) {
					parent = HistoryUtils.resolveParentedCommit(inputResultStore, parent).getFirstParentCommit();
				}

				// The chain ran out without reaching a kept commit, so the replayed commit becomes
				// a root.
				if (parent == null) {
					return new ParentedCommitDescriptor(commit, Collections.emptyList());
				}
				return new ParentedCommitDescriptor(commit, new CommitDescriptor[] { parent });

			}
		});

		transactionalStorageSystem.commit();
	}

	/** Recreates the rolled-back commits which match the given filter in the output store. */
	private void replayCommits(Map<String, Long> timestampByBranch, IReplayFilter replayFilter) throws StorageException {
		// An empty map means no rollback took place, so there is nothing to replay.
		if (timestampByBranch.isEmpty()) {
			return;
		}
		List<ParentedCommitDescriptor> allArtificialCommits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(inputResultStore);
		// Commits are copied in sorted order, so a parent is recreated before any commit that
		// refers to it.
		for (ParentedCommitDescriptor artificialCommit : CollectionUtils.sort(allArtificialCommits)) {
			// Only commits that the rollback removed are candidates; older commits are still in
			// the output store.
			boolean needsReplay = RollbackTrigger.shouldBeDeleted(artificialCommit, timestampByBranch)
					&& replayFilter.mayBeReplayed(artificialCommit);
			if (needsReplay) {
				ExternalAnalysisResultIndexUtils.copyCommit(replayFilter.adjustParent(artificialCommit),
						inputResultStore, outputResultStore);
			}
		}
	}

	/**
	 * Rolls back the external analysis result store to the given commit and remembers the commit for scheduling a
	 * rollback later.
	 */
	private Map<String, Long> rollbackTo(CommitDescriptor rollbackCommit) throws StorageException {
		// The rollback timestamps are computed from the project storage, which holds the committed
		// state.
		Map<String, Long> timestampByBranch = RollbackTrigger.buildRollbackTimestampForBranchMap(rollbackCommit,
				projectStorageSystem);
		// The store name must match the one used by openRawExternalAnalysisResultsIndex.
		StoreRollbackUtils.performRollback(modificationStorageSystem, "external-analysis-results",
				projectStorageSystem.getSchema(), timestampByBranch);
		// Recorded whether or not the transaction is later committed.
		rollbackCommits.add(rollbackCommit);
		return timestampByBranch;
	}

	/** Opens the external analysis result index store on the given storage system for direct modifications. */
	private static IStore openRawExternalAnalysisResultsIndex(SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		return storageSystem.openStoreChecked("external-analysis-results",
				ExternalAnalysisResultIndex.class, storageSystem, true, null);
	}

	/**
	 * Schedules additional calculation runs on all modified branches, if any modifications have been performed. This
	 * should be called after {@link #completeAddition} has been called.
	 *
	 * @return true iff a rollback has actually been requested.
	 */
	public boolean scheduleRollbackIfNeeded(String projectName, IMessageBroker messageBroker) {
		if (rollbackCommits.isEmpty()) {
			// If we haven't called rollbackTo, no rollback is necessary.
			return false;
		}

		// A single rollback point is scheduled as it is. Several are wrapped so one job covers all
		// of them.
		CommitDescriptor rollbackCommit = rollbackCommits.get(0);
		if (rollbackCommits.size() > 1) {
			rollbackCommit = new RichCommitDescriptor(rollbackCommit, Collections.emptyList(), rollbackCommits,
					Collections.emptyList());
		}
		JobDescriptor rollbackJob = new JobDescriptor(projectName, RollbackTrigger.class, rollbackCommit,
				"Scheduled due to external analysis data modification.");
		SchedulerCommunicator.scheduleExternalJob(messageBroker, rollbackJob);
		return true;
	}

	/**
	 * Starts the upload of new data.
	 * <p>
	 * Information about how to proceed with the actual insertion of data is returned and has to be passed to
	 * {@link #completeAddition(AdditionInfo)} afterwards.
	 */
	public AdditionInfo prepareForAddition(CommitDescriptor uploadCommit) throws StorageException {
		ExternalAnalysisCommitInfo lastCommit = getLastCommitOnBranch(inputResultStore, uploadCommit.getBranchName());
		Map<String, Long> timestampByBranch = Collections.emptyMap();
		List<CommitDescriptor> parentCommits = new ArrayList<>();
		// The branch has no upload yet, so the parent is taken from the commit history, if any
		// commit there qualifies.
		if (lastCommit == null) {
			findBestParentCommit(uploadCommit).ifPresent(parentCommits::add);
		} else if (lastCommit.getTimestamp() < uploadCommit.getTimestamp()) {
			parentCommits.add(lastCommit.getCommit());
		} else {
			// The upload lands at or before the head. The branch is rolled back to just before it,
			// and the new head from the output store becomes the parent.
			CommitDescriptor rollbackCommit = uploadCommit.cloneWithDecrementedTimestamp();
			timestampByBranch = rollbackTo(rollbackCommit);
			lastCommit = getLastCommitOnBranch(outputResultStore, uploadCommit.getBranchName());
			if (lastCommit == null) {
				findBestParentCommit(uploadCommit).ifPresent(parentCommits::add);
			} else {
				parentCommits.add(lastCommit.getCommit());
			}
		}
		// An empty map tells completeAddition that no replay is needed.
		return new AdditionInfo(timestampByBranch, new ParentedCommitDescriptor(uploadCommit, parentCommits));
	}

	/**
	 * Returns the newest commit info already uploaded for the given branch in the given store.
	 */
	private static ExternalAnalysisCommitInfo getLastCommitOnBranch(IStore store, String branchName)
			throws StorageException {
		ExternalAnalysisResultIndex resultIndex = new ExternalAnalysisResultIndex(
				HistoryAccessOption.readHead(branchName).createStore(store,
						ExternalAnalysisResultIndexUtils.EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA));
		return resultIndex.getCommitInfo();
	}

	/**
	 * Finds the best parent to use for the given write commit among the commits already in the index.
	 */
	private Optional<CommitDescriptor> findBestParentCommit(CommitDescriptor writeCommit) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		// Looks for the latest real commit strictly before the write commit, one tick earlier.
		Optional<CommitDescriptor> existingCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(
				writeCommit.cloneWithDecrementedTimestamp(), 0);
		if (existingCommit.isPresent()) {
			List<CommitDescriptor> storedHistory = commitDescriptorIndex
					.getCommitHistoryWithFirstParentCommits(existingCommit.get(), 0);
			List<CommitDescriptor> knownCommits = new ArrayList<>(HistoryUtils
					.extractCommitDescriptorsFromRawBranchedStore(inputResultStore));
			Set<CommitDescriptor> intersection = CollectionUtils.intersectionSet(storedHistory, knownCommits);
			if (!intersection.isEmpty()) {
				// The newest commit in the history that also exists in the external store is used
				// as the parent.
				return Optional.of(Collections.max(intersection));
			}

		}
		return Optional.empty();
	}

	/**
	 * Returns the storage system providing access to the transactional view of the data of the storage system. This
	 * may return state changes not yet committed, so should not be used to for example obtain indexes representing the
	 * actual project state in calculation runs.
	 */
	public SchemaAwareStorageSystem getModificationStorageSystem() {
		return modificationStorageSystem;
	}

	/**
	 * Completes an addition and commits the modifications. The AdditionInfo object is the same that was initially
	 * returned by {@link #prepareForAddition(CommitDescriptor)}.
	 */
	public void completeAddition(AdditionInfo rollbackInformation) throws StorageException {
		replayCommits(rollbackInformation.timestampByBranch,
				new IReplayFilter() {
					@Override
					public boolean mayBeReplayed(ParentedCommitDescriptor artificialCommit) {
						// We have recreated the artificial write commit already, and mustn't copy it, as it is
						// slightly different (we wrote actual data to it). If we copied it, this data would be replaced.
						return !artificialCommit.equals(rollbackInformation.artificialWriteCommit);
					}

					@Override
					public ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor artificialCommit) {
						// If this commit has the same parent as the artificial write commit had, then we replace
						// that parent with the artificial write commit.
						CommitDescriptor commitParent = artificialCommit.getFirstParentCommit();
						CommitDescriptor writeParent = rollbackInformation.artificialWriteCommit
								.getFirstParentCommit();
						// Commits that shared the write commit's former parent are hung under the
						// write commit instead. A null parent never matches.
						if (commitParent != null && commitParent.equals(writeParent)) {
							return new ParentedCommitDescriptor(artificialCommit,
									Collections.singletonList(rollbackInformation.artificialWriteCommit));
						}
						return artificialCommit;
					}
				});
		// This commit also publishes the data the caller wrote to the write commit through
		// getModificationStorageSystem.
		transactionalStorageSystem.commit();
	}

	/** Used internally to handle state required between prepareForAddition and completeAddition. */
	public static final class AdditionInfo {
		/**
		 * Empty when preparation needed no rollback.
		 */
		private final Map<String, Long> timestampByBranch;
		/** This is the artificial commit with the correct parent commits that can be used to write the data. */
		private final ParentedCommitDescriptor artificialWriteCommit;

		/** Constructor. */
		private AdditionInfo(Map<String, Long> timestampByBranch, ParentedCommitDescriptor artificialWriteCommit) {
			this.timestampByBranch = timestampByBranch;
			this.artificialWriteCommit = artificialWriteCommit;
		}

		/**
		 * Returns the write commit for the addition. This is an artificial commit that can be used to write the data.
		 */
		public ParentedCommitDescriptor getArtificialWriteCommit() {
			return artificialWriteCommit;
		}
	}

	/**
	 * A filter to indicate which commit to replay (after a rollback) and which not.
	 */
	private interface IReplayFilter {

		/** Whether the given commit should be replayed. */
		boolean mayBeReplayed(ParentedCommitDescriptor artificialCommit);

		/** Returns the given commit with the parents to use when replaying it. */
		ParentedCommitDescriptor adjustParent(ParentedCommitDescriptor artificialCommit) throws StorageException;

	}

}
