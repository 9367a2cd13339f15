package org.solmerio.engine.index.run;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.debug.DebugDumper;
import org.solmerio.engine.index.debug.EDebugDumpEvent;
import org.solmerio.engine.index.debug.IDebugDumper;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A trigger that performs a rollback in the store of one project.
 */
public class RollbackTrigger extends PrivilegedTriggerBase {

	/**
	 * In the input commit, this special branch name is used to indicate that the
	 * rollback should be performed on all branches.
	 */
	public static final String ALL_BRANCHES = "#all-branches#";

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		String projectName = jobDescriptor.getProjectName();
		SchemaAwareStorageSystem projectStorage = new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(projectName));

		CommitDescriptor schedulingCommit = jobDescriptor.getSchedulingCommit();
		// Everything below needs the commit's branch and timestamp.
		CCSMAssert.isNotNull(schedulingCommit, "May not perform rollback without commit!");

		signalPreRollback(projectName, schedulingCommit);

		// The cutoff map must be complete before performRollback runs, because the same map also
		// builds the output commit and the dump.
		Map<String, Long> timestampForBranch = buildRollbackTimestampForBranchMap(schedulingCommit, projectStorage);

		getLogger().info("Performing rollback to " + schedulingCommit);
		StoreRollbackUtils.performRollback(projectStorage, timestampForBranch);
		// An empty map gives a null output commit.
		jobDescriptor.setOutputCommit(buildOutputCommit(timestampForBranch));

		signalPostRollback(projectName, timestampForBranch);
	}

	/**
	 * Signals the {@link EDebugDumpEvent#PRE_ROLLBACK} event to the dumpers.
	 */
	private void signalPreRollback(String projectName, CommitDescriptor schedulingCommit) {
		DebugDumper.signalEvent(EDebugDumpEvent.PRE_ROLLBACK, projectName, rootStorageSystemProvider,
				IDebugDumper.create("input-commit", true, (x, y, writer) -> dumpSchedulingCommit(schedulingCommit, writer)));
	}

	/**
	 * Dumps the scheduling commit to the given writer, including hints, if it is
	 * a {@link RichCommitDescriptor}.
	 */
	private static void dumpSchedulingCommit(CommitDescriptor schedulingCommit, PrintWriter writer) {
		writer.println(schedulingCommit);
		if (schedulingCommit instanceof RichCommitDescriptor) {
			for (CommitDescriptor hint : ((RichCommitDescriptor) schedulingCommit).getSchedulingHints()) {
				writer.println("hint: " + hint);
			}
		}
	}

	/**
	 * Signals the {@link EDebugDumpEvent#POST_ROLLBACK} event to the dumpers.
	 */
	private void signalPostRollback(String projectName, Map<String, Long> timestampForBranch) {
		IDebugDumper timestampForBranchDumper = IDebugDumper.create("rollback-map", true,
				(x, y, writer) -> timestampForBranch.forEach((key, value) -> writer.println(key + " -> " + value)));
		DebugDumper.signalEvent(EDebugDumpEvent.POST_ROLLBACK, projectName, rootStorageSystemProvider,
				timestampForBranchDumper);
	}

	/**
	 * Builds an output commit out of the cutoff timestamps.
	 */
	private static CommitDescriptor buildOutputCommit(Map<String, Long> timestampForBranch) {
		List<CommitDescriptor> commits = CollectionUtils.map(timestampForBranch.entrySet(),
				entry -> new CommitDescriptor(entry.getKey(), entry.getValue()));
		if (commits.isEmpty()) {
			return null;
		}
		if (commits.size() == 1) {
			return commits.get(0);
		} else {
			// With several branches, the first entry from HashMap iteration becomes the main
			// commit, and all entries are listed as hints.
			return new RichCommitDescriptor(commits.get(0), Collections.emptyList(), commits, Collections.emptyList());
		}
	}

	/**
	 * Build the map as to which commits need to be rolled back. If a commit is
	 * rolled back, all dependent commits need to be rolled back as well. This
	 * method finds those commits.
	 */
	public static Map<String, Long> buildRollbackTimestampForBranchMap(CommitDescriptor schedulingCommit,
			SchemaAwareStorageSystem projectStorage) throws StorageException {
		// For a pre-commit branch only that branch is rolled back, without looking for dependent
		// commits.
		if (PreCommitUtils.isPrecommitBranch(schedulingCommit.getBranchName())) {
			return Collections.singletonMap(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		}
		CommitDescriptorIndex commitDescriptorIndex = projectStorage
				.openProjectIndex(CommitDescriptorIndex.class, null);
		List<ParentedCommitDescriptor> allCommits = commitDescriptorIndex.getAllCommits();
		// Commits from the commit trees are added so that parent links recorded there also pull
		// dependent commits into the rollback.
		allCommits.addAll(extractCommitsFromCommitTrees(projectStorage));
		Map<String, Long> timestampForBranch = prepareTimestampByBranchname(schedulingCommit, allCommits);
		// Cutoffs are only ever lowered here, so the map can grow or tighten but never loosen.
		ensureRollbackConsistency(timestampForBranch, allCommits);
		return timestampForBranch;
	}

	/** Retrieve commits from the commit tree */
	private static List<ParentedCommitDescriptor> extractCommitsFromCommitTrees(SchemaAwareStorageSystem projectStorage)
			throws StorageException {
		List<ParentedCommitDescriptor> allCommits = new ArrayList<>();
		IndexSchema schema = projectStorage.getSchema();
		for (String storeName : schema.getEntryNames()) {
			SchemaEntry entry = schema.getEntry(storeName);
			if (!entry.getIndexClass().equals(CommitTreeIndex.class.getName())) {
				continue;
			}
			CommitTreeIndex commitTreeIndex = projectStorage.openProjectIndex(CommitTreeIndex.class, storeName, null);
			Collection<CommitTreeNode> commitTrees = commitTreeIndex.loadTree().getAllNodes();
			for (CommitTreeNode node : commitTrees) {
				// Nodes without an adjusted timestamp are skipped, although their parents are
				// still mapped through the fallback.
				if (!node.getAdjustedTimestamp().isPresent()) {
					continue;
				}
				ParentedCommitDescriptor commit = new ParentedCommitDescriptor(getAdjustedCommitDescriptor(node),
						CollectionUtils.map(node.getParents(), RollbackTrigger::getAdjustedCommitDescriptor));
				allCommits.add(commit);
			}
		}
		return allCommits;
	}

	/**
	 * If the node has an adjusted timestamp, returns its adjusted commit
	 * descriptor, otherwise builds the {@link CommitDescriptor} from the branch of
	 * {@link CommitTreeNode#getRevision()} and
	 * {@link CommitTreeNode#getOriginalTimestamp()}.
	 */
	private static CommitDescriptor getAdjustedCommitDescriptor(CommitTreeNode node) {
		if (node.getAdjustedTimestamp().isPresent()) {
			return node.getAdjustedCommitDescriptor();
		}
		return new CommitDescriptor(node.getRevision().getBranchName(), node.getOriginalTimestamp());
	}

	/**
	 * In the given scheduling triggers, all hints and the main branch information
	 * is extracted and a mapping from branch name to the earliest timestamp is
	 * built. All commits after these timestamps need to be removed.
	 */
	private static Map<String, Long> prepareTimestampByBranchname(CommitDescriptor schedulingCommit,
			List<ParentedCommitDescriptor> allCommits) {
		Map<String, Long> timestampForBranch = new HashMap<>();
		if (ALL_BRANCHES.equals(schedulingCommit.getBranchName())) {
			// With ALL_BRANCHES, every branch that has at least one known commit gets the same
			// cutoff.
			allCommits.stream().map(CommitDescriptor::getBranchName).distinct()
					.forEach(branchName -> {
						Long l = timestampForBranch.put(branchName, schedulingCommit.getTimestamp());
					});
		} else {
			// For a RollbackRequestedCommitDescriptor only its hints set cutoffs, not its own
			// branch and timestamp.
			if (!(schedulingCommit instanceof RollbackRequestedCommitDescriptor)) {
				timestampForBranch.put(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
			}
			if (schedulingCommit instanceof RichCommitDescriptor) {
				for (CommitDescriptor commit : ((RichCommitDescriptor) schedulingCommit).getSchedulingHints()) {
					// If several hints name the same branch, the earliest cutoff wins.
					timestampForBranch.merge(commit.getBranchName(), commit.getTimestamp(), Math::min);
				}
			}
		}
		return timestampForBranch;
	}

	/**
	 * The input mapping is adapted so that no commit that is kept has a parent
	 * that is rolled back. Such commits are rolled back as well.
	 */
	private static void ensureRollbackConsistency(Map<String, Long> timestampForBranch,
			List<ParentedCommitDescriptor> allCommits) {
		boolean changed = true;
		// This repeats until nothing changes, because lowering one branch's cutoff can expose
		// children on other branches. It ends because each change strictly lowers a cutoff to a
		// timestamp that is already known.
		while (changed) {
			changed = false;
			for (ParentedCommitDescriptor commit : allCommits) {
				if (shouldBeDeleted(commit, timestampForBranch)) {
					// already rolled back, no adjustment needed
					continue;
				}
				if (shouldAnyBeDeleted(commit.getParentCommits(), timestampForBranch)) {
					changed = true;
					// Example: a kept commit at 500 whose parent is rolled back sets its branch
					// cutoff to 499, which drops that commit because its timestamp is greater than
					// the cutoff.
					timestampForBranch.merge(commit.getBranchName(), commit.getTimestamp() - 1, Math::min);
				}
			}
		}
	}

	/**
	 * Returns true, if the {@link #shouldBeDeleted(CommitDescriptor, Map)}
	 * indicates for any of the commits they need to be deleted.
	 */
	private static boolean shouldAnyBeDeleted(Collection<CommitDescriptor> commits,
			Map<String, Long> timestampForBranch) {
		for (CommitDescriptor commit : commits) {
			if (shouldBeDeleted(commit, timestampForBranch)) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		// A negative index; its effect depends on how the scheduler orders trigger execution.
		return -2;
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.DISCARD_PENDING_FUTURE_JOBS;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.ROLLBACK_ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/** Checks if the given commit should be deleted given the timestamp map. */
	public static boolean shouldBeDeleted(CommitDescriptor commit, Map<String, Long> timestampByBranch) {
		Long cutOffTimestamp = timestampByBranch.get(commit.getBranchName());
		// A branch without a cutoff keeps all its commits, and a commit exactly at the cutoff is
		// kept.
		return cutOffTimestamp != null && commit.getTimestamp() > cutOffTimestamp;
	}

	/** Returns <code>true</code> if the given job uses this trigger. */
	public static boolean isRollbackTriggerJob(JobDescriptor job) {
		return RollbackTrigger.class.getName().equals(job.getTriggerName());
	}
}
