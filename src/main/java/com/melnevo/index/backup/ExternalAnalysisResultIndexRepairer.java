/*
 * Detects and repairs broken commit histories in the branched store of external analysis results.
 * validateStore groups the store's commits by branch, sorts each branch and records, per branch,
 * the timestamp of the first commit whose first parent is not the commit before it. That map
 * drives both repair steps: performRollbackForInconsistentBranches rolls each such branch back to
 * just before that timestamp, and merge copies the commits from that timestamp on out of an input
 * store under artificial write commits, then schedules a rollback or an update trigger.
 */
package com.melnevo.index.backup;

import com.melnevo.index.external.tools.ExternalAnalysisResultIndexUtils;
import com.melnevo.index.external.tools.ExternalAnalysisResultsIndexModifier;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Provides utilities for checking and repairing the
 * {@link ExternalAnalysisResultsIndex}.
 */
public class ExternalAnalysisResultIndexRepairer {

	/** Checks the given commit history for consistency. */
	public static Map<String, Long> validateStore(CompressingStore externalAnalysisResultStore, ILogger logger)
			throws StorageException {
		// Only branches with an inconsistency appear in the result, so the map is empty when every
		// branch is consistent.
		Map<String, List<ParentedCommitDescriptor>> commitsByBranch = getBranchToCommitsMapping(
				externalAnalysisResultStore);
		Map<String, Long> earliestInconsistentCommitByBranch = new HashMap<>();
		for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			validateCommitsOnBranch(entry.getValue(), earliestInconsistentCommitByBranch, logger);
		}
		return earliestInconsistentCommitByBranch;
	}

	/** Checks the commits of one branch for consistency. */
	private static void validateCommitsOnBranch(List<ParentedCommitDescriptor> commitsOnBranch,
			Map<String, Long> earliestInconsistentCommitsByBranch, ILogger logger) {
		// There can not be any inconsistencies in a single commit or empty branch.
		CommitDescriptor expectedFirstParent = null;
		// The check assumes that, in the descriptors' natural order, each commit's first parent
		// should be the commit sorted just before it on the same branch.
		List<ParentedCommitDescriptor> orderedCommits = CollectionUtils.sort(commitsOnBranch);

		if (!orderedCommits.isEmpty()) {
			// The first commit's own parent is taken as expected, so it can never be flagged; for
			// commits A, B, C where C's first parent is A, only C's timestamp is recorded.
			expectedFirstParent = orderedCommits.get(0).getFirstParentCommit();
		}

		for (ParentedCommitDescriptor commitDescriptor : orderedCommits) {
			CommitDescriptor actualFirstParent = commitDescriptor.getFirstParentCommit();
			if (!Objects.equals(expectedFirstParent, actualFirstParent)) {
				earliestInconsistentCommitsByBranch.put(commitDescriptor.getBranchName(),
						commitDescriptor.getTimestamp());

				// Only the first inconsistency on the branch is recorded.
				logger.warn("Found inconsistency for commit " + commitDescriptor + ". Should have parent "
						+ expectedFirstParent + " but has parent " + actualFirstParent + ".");
				break;
			}
			// The next commit is expected to point to this one, identified only by branch name and
			// timestamp.
			expectedFirstParent = new CommitDescriptor(commitDescriptor.getBranchName(),
					commitDescriptor.getTimestamp());
		}
	}

	/**
	 * Rolls back the branches found inconsistent by
	 * {@link ExternalAnalysisResultIndexRepairer#validateStore} to just before
	 * their first inconsistent commit.
	 */
	public static void performRollbackForInconsistentBranches(CompressingStore compressingMergedStore,
			Map<String, Long> inconsistentCommitByBranch) throws StorageException {
		Map<String, Long> rollbackMap = new HashMap<>();

		for (Map.Entry<String, Long> entry : inconsistentCommitByBranch.entrySet()) {
			// The given timestamps are from the first inconsistent commit, so we roll back
			// to one before it.
			rollbackMap.put(entry.getKey(), entry.getValue() - 1);
		}

		// A first inconsistent commit at timestamp 1000 gives a rollback point of 999 for its
		// branch.
		BranchedStoreUtils.performRollback(compressingMergedStore, rollbackMap);
	}

	/** Returns the mapping branch name to its commits. */
	private static Map<String, List<ParentedCommitDescriptor>> getBranchToCommitsMapping(IStore store)
			throws StorageException {
		// Per-branch lists are not sorted here; callers sort them.
		return HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(store).stream()
				.collect(Collectors.groupingBy(CommitDescriptor::getBranchName));
	}

	/**
	 * Rewrites the given commits to {@link ExternalAnalysisResultsIndex} by
	 * applying an artificial timestamp.
	 */
	public static void merge(Map<String, Long> inconsistentCommitsByBranch, CompressingStore inputStore,
			IStorageSystem rawProjectStorageSystem, IMessageBroker messageBroker, String projectName, ILogger logger)
			throws StorageException {

		// The modifier's modification stores are created as InMemoryStore instances, and the
		// rewritten commits go to its store named external-analysis-results.
		ExternalAnalysisResultsIndexModifier modifierForReceiver = new ExternalAnalysisResultsIndexModifier(
				rawProjectStorageSystem, InMemoryStore::new);
		SchemaAwareStorageSystem modificationStorageSystem = modifierForReceiver.getModificationStorageSystem();
		CompressingStore outputStore = new CompressingStore(
				modificationStorageSystem.openStore("external-analysis-results"));

		List<ParentedCommitDescriptor> orderedCommitsToWrite = determineCommitsToWrite(inconsistentCommitsByBranch,
				inputStore);
		for (ParentedCommitDescriptor commit : orderedCommitsToWrite) {
			// Each commit is prepared, copied under its artificial write commit, then completed;
			// this order must be kept per commit.
			ExternalAnalysisResultsIndexModifier.AdditionInfo addition = modifierForReceiver.prepareForAddition(commit);
			ParentedCommitDescriptor rewriteCommit = addition.getArtificialWriteCommit();
			logger.warn("Rewriting commit " + commit.toStringWithParents() + " to "
					+ rewriteCommit.toStringWithParents());
			ExternalAnalysisResultIndexUtils.copyCommit(rewriteCommit, inputStore, outputStore);
			modifierForReceiver.completeAddition(addition);
		}

		// When scheduleRollbackIfNeeded returns false, an externally started trigger for
		// ExternalAnalysisResultsChangeRetriever is scheduled for the project instead.
		if (!modifierForReceiver.scheduleRollbackIfNeeded(projectName, messageBroker)) {
			SchedulerCommunicator.scheduleExternallyStartedTrigger(messageBroker,
					projectName, ExternalAnalysisResultsChangeRetriever.class.getSimpleName());
		}
	}

	/**
	 * Returns all commits we have to write from the inputStore, i.e. for each
	 * inconsistent branch all commits starting at its first inconsistent commit,
	 * in sorted order.
	 */
	private static List<ParentedCommitDescriptor> determineCommitsToWrite(Map<String, Long> inconsistentCommitsByBranch,
			CompressingStore inputStore) throws StorageException {

		Map<String, List<ParentedCommitDescriptor>> commitsByBranchName = getBranchToCommitsMapping(inputStore);
		// The branch streams are merged, deduplicated and sorted, so commits from all branches are
		// rewritten in one global order.
		return commitsByBranchName.entrySet().stream().flatMap(entry -> {
			String branchName = entry.getKey();
			// Consistent branches contribute nothing; if a branch was flagged at timestamp 1000,
			// its commits at 1000 and later are kept.
			if (inconsistentCommitsByBranch.containsKey(branchName)) {
				long firstInConsistentCommitOnBranch = inconsistentCommitsByBranch.get(branchName);
				return entry.getValue().stream()
						.filter(commit -> commit.getTimestamp() >= firstInConsistentCommitOnBranch);
			}
			return Stream.empty();
		}).distinct().sorted().collect(Collectors.toList());
	}

}
