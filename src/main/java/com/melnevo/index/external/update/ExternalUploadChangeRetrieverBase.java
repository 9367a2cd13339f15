package com.melnevo.index.external.update;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.FirstCodeCommitIndex;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverUtils;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Base class for external upload implementations. We need separate implementations for code and other blobs,
 * as extracting the latest commit in the branch to schedule has to consider only commits where code was uploaded.
 */
public abstract class ExternalUploadChangeRetrieverBase extends SolmeRioProcessorBase {

	/** This poll interval leads to a 10 minute delay after commits */
	private static final String SCHEDULING_INTERVAL_IN_SECONDS = "600";

	/**
	 * The last commit seen by the lister.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", optional = true)
	public CommitDescriptor inputCommit;

	/**
	 * Index for adjusting timestamps from raster upload and branch commits that
	 * do not contain code.
	 */
	@ASolmeRioFieldParameter(parameter = "timestamp-adjustments", attribute = "rw-index")
	public TimestampAdjustmentIndex timestampAdjustmentIndex;

	/**
	 * Index for first code commit per branch
	 */
	@ASolmeRioFieldParameter(parameter = "first-code-commit", attribute = "rw-index")
	public FirstCodeCommitIndex firstCodeCommitIndex;

	/**
	 * Index of commit descriptors. We need this index to query the default
	 * branch.
	 */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "rw-index")
	public CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * The default branch name. We set this field during
	 * {@link #init()}.
	 */
	protected String defaultBranchName;

	/** {@inheritDoc} */
	@Override
	public CommitDescriptor process() throws SolmeRioException {
		// The default branch name is read first so that inconsistencies logged while the tree is
		// expanded can name it.
		init();
		try {
			CommitTree commitTree = getCommitTreeIndex().loadTree();
			// Without an input commit nothing has been seen yet, so expansion restarts from the
			// beginning of the upload history.
			if (inputCommit == null) {
				commitTree.resetLastExpandedTimestamp();
			}

			Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
			Predicate<CommitTreeNode> isSchedulableFilter = getIsSchedulableFilter(branchToFirstCodeCommit);
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitModifier = getSchedulingCommitModifier(
					branchToFirstCodeCommit);

			// The incoming commit may carry a timestamp shifted by the scheduling modifier, which
			// the tree does not know; it is mapped back to the stored scheduled node before the
			// next node is searched.
			inputCommit = undoSchedulingCommitAdjuster(inputCommit, commitTree);

			CommitTreeNode commitTreeNode = RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(commitTree,
					inputCommit, tree -> expandCommitTree(tree), timestampAdjustmentIndex, isSchedulableFilter,
					getLogger());

			// Nothing new to schedule, but expansion may have added nodes, so the tree is still
			// persisted before returning.
			if (commitTreeNode == null) {
				commitTree.persist();
				return null;
			}

			// A code upload establishes the first code commit of its branch; other uploads instead
			// check whether their node now lies before that commit.
			if (isCodeUpload()) {
				firstCodeCommitIndex.insertCodeCommit(commitTreeNode.getAdjustedCommitDescriptor(), getLogger());
			} else {
				CommitDescriptor skippedCommitsResult = checkForSkippedCommit(commitTree, branchToFirstCodeCommit,
						isSchedulableFilter, schedulingCommitModifier, commitTreeNode);
				if (skippedCommitsResult != null) {
					return skippedCommitsResult;
				}
			}

			return processCommitTreeNode(commitTreeNode, commitTree, isSchedulableFilter, schedulingCommitModifier);

		} catch (StorageException e) {
			getLogger().error(e.getMessage(), e);
		} catch (RepositoryNeedsRollbackException e) {
			// The same hints go into the log message and the returned descriptor, so the warning
			// matches what is requested.
			String rollbackReason = e.getMessage() + " Rollback requested to:\n" + e.getRollbackToAsSchedulingHints();
			getLogger().warn(rollbackReason);
			// The tree is reset before the rollback is returned so the next run rebuilds it from
			// the rollback target instead of reusing stale state.
			RepositoryChangeRetrieverUtils.resetCommitTree(inputCommit, getCommitTreeIndex(), getLogger());
			return new RollbackRequestedCommitDescriptor(e.getRollbackToAsSchedulingHints(), rollbackReason);
		}
		// Reached only after a storage error, which is logged and yields no commit.
		return null;
	}

	private void init() throws StorageException {
		getLogger().debug("Input commit is " + inputCommit);
		defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
	}

	/**
	 * Checks whether the first code commit of the node's branch lies after the given node. In that case, the commits
	 * before the first code commit are handled by the skip strategy and either the node returned by the strategy is
	 * processed or only scheduling hints are returned. Returns null if no such handling is necessary.
	 */
	private CommitDescriptor checkForSkippedCommit(CommitTree commitTree, Map<String, Long> branchToFirstCodeCommit,
			Predicate<CommitTreeNode> isSchedulableFilter,
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitModifier, CommitTreeNode commitTreeNode)
			throws StorageException {
		String branchName = commitTreeNode.getAdjustedCommitDescriptor().getBranchName();
		Long firstCodeCommit = branchToFirstCodeCommit.get(branchName);

		// A non-code node is only selected if the schedulable filter passed, which needs a map
		// entry for its branch; a missing entry is logged and the node is processed normally.
		if (firstCodeCommit == null) {
			getLogger().error("First code commit entry missing for selected commit: "
					+ commitTreeNode.getAdjustedCommitDescriptor());
			return null;
		}

		// The branch got its first code commit after the selected commit.
		// We need to handle the missed commits within the given branch.
		if (firstCodeCommit > commitTreeNode.getAdjustedCommitDescriptor().getTimestamp()) {
			Optional<CommitTreeNode> nodeToProcess = getCommitTreeNodeSkipStrategy(commitTree, branchName,
					firstCodeCommit).skipCommits();
			if (nodeToProcess.isPresent()) {
				return processCommitTreeNode(nodeToProcess.get(), commitTree, isSchedulableFilter,
						schedulingCommitModifier);
			}

			// The skip strategy left no node to process, so only the commits that are now
			// schedulable are announced and no commit is returned for analysis.
			List<CommitDescriptor> schedulingHints = new ArrayList<>();
			List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
			commitTree.extractAndUpdateSchedulableCommits(isSchedulableFilter, schedulingCommitModifier, schedulingHints,
					schedulingPreAnnouncements, getLogger());
			commitTree.persist();

			return RichCommitDescriptor.createHintsOnlyDescriptor(schedulingHints, schedulingPreAnnouncements);
		}

		return null;
	}

	/**
	 * Returns the strategy for skipping commits before the first code commit. Subclasses may override this.
	 */
	protected CommitTreeNodeSkipStrategyBase getCommitTreeNodeSkipStrategy(CommitTree commitTree, String branch,
			long timestampOfFirstCodeCommit) {
		// The default skips every node before the first code commit; ReadjustLastNodeStrategy
		// keeps the last one instead.
		return new SkipAllNodesStrategy(commitTree, branch, timestampOfFirstCodeCommit);
	}

	private Predicate<CommitTreeNode> getIsSchedulableFilter(Map<String, Long> branchToFirstCodeCommit) {
		if (isCodeUpload()) {
			return node -> true;
		}

		// Non-code uploads on a branch are held back until that branch has received its first code
		// upload.
		return node -> branchToFirstCodeCommit.containsKey(node.getAdjustedCommitDescriptor().getBranchName());
	}

	private Function<CommitDescriptor, CommitDescriptor> getSchedulingCommitModifier(
			Map<String, Long> branchToFirstCodeCommit) {
		if (isCodeUpload()) {
			return commit -> commit;
		}

		return commit -> {
			Long firstCodeCommit = branchToFirstCodeCommit.get(commit.getBranchName());
			// Commits after the first code commit keep their timestamp; others are moved just past
			// it. Example: first code commit at 1000, commit at 900 becomes 1001 on the same
			// branch.
			if (firstCodeCommit == null || firstCodeCommit < commit.getTimestamp()) {
				return commit;
			}
			// The new timestamp is one later than the first code commit, so the commit is
			// scheduled after the code and never at the same time.
			return new CommitDescriptor(commit.getBranchName(), firstCodeCommit + 1L);
		};
	}

	private static CommitDescriptor undoSchedulingCommitAdjuster(CommitDescriptor inputCommit, CommitTree commitTree)
			throws SolmeRioException {
		if (inputCommit == null) {
			return null;
		}

		// An unshifted input commit is already known to the tree and is used as is.
		if (commitTree.hasScheduledAdjustedCommit(inputCommit)) {
			return inputCommit;
		}

		// A shifted commit is matched through its branch, relying on only one node per branch
		// being in state SCHEDULED; if none is, processing stops with an exception.
		Optional<CommitTreeNode> scheduledNodeOnSameBranch = commitTree.getAllNodes().stream()
				.filter(node -> node.getBranchName().equals(inputCommit.getBranchName())
						&& node.getState() == ECommitTreeNodeState.SCHEDULED)
				.findFirst();

		return scheduledNodeOnSameBranch
				.orElseThrow(() -> new SolmeRioException(
						"Failed to find a scheduled node on branch " + inputCommit.getBranchName()
								+ " to undo scheduling commit adjustment!"))
				.getAdjustedCommitDescriptor();
	}

	/**
	 * Returns whether this retriever handles code uploads.
	 */
	protected boolean isCodeUpload() {
		return false;
	}

	private CommitDescriptor processCommitTreeNode(CommitTreeNode commitTreeNode, CommitTree commitTree,
			Predicate<CommitTreeNode> isSchedulableFilter,
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitAdjuster) throws StorageException {
		processCommitTreeNode(commitTreeNode);
		// The node is marked processed before the result is extracted, so extraction does not
		// select it again.
		commitTreeNode.setState(ECommitTreeNodeState.PROCESSED);

		return RepositoryChangeRetrieverUtils.extractResultCommitAndPersist(commitTreeNode, commitTree,
				timestampAdjustmentIndex, tree -> expandCommitTree(tree), isSchedulableFilter,
				schedulingCommitAdjuster, getLogger());
	}

	/**
	 * Adds all new {@link ParentedCommitDescriptor}s for this component to the
	 * given {@link CommitTree}.
	 */
	private boolean expandCommitTree(ICommitTree commitTree) throws StorageException {
		IStore rawUploadStore = getUploadStore();
		List<ParentedCommitDescriptor> commits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(rawUploadStore);
		boolean exhausted = true;

		for (ParentedCommitDescriptor commit : commits) {
			// Revisions are stored as timestamp strings, so a branch without nodes falls back to
			// "0" and accepts every commit.
			String latestRevision = commitTree.getLatestContainedRevisionByBranch().getOrDefault(commit.getBranchName(),
					"0");
			long timestamp = Long.parseLong(latestRevision);
			if (commit.getTimestamp() <= timestamp) {
				continue;
			}

			List<CommitTreeRevision> parentRevisions = new ArrayList<>();
			if (commit.getFirstParentCommit() != null) {
				CommitTreeRevision parentRevision = toCommitTreeRevision(commit.getFirstParentCommit());
				// Commits whose parent is not yet in the tree are left for a later expansion once
				// the parent has been added.
				if (!commitTree.nodeExists(parentRevision)) {
					continue;
				}
				parentRevisions.add(parentRevision);
			}

			exhausted = false;
			addNode(commitTree, commit, parentRevisions);
		}

		// True only if no commit was added, which tells the caller that the store has nothing new.
		return exhausted;
	}

	/** Adds a {@link CommitTreeNode} to the {@link CommitTree} */
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions) throws StorageException {
		try {
			commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions);
		} catch (AssertionError e) {
			getLogger().error("Encountered inconsistency for external upload commit " + commit.toStringWithParents()
					+ ". External upload occurred on " + DateUtils.getUiFormattedDateString(commit.getTimestamp())
					+ ". Default branch name is " + defaultBranchName + ".", e);
		}
	}

	/** Converts a {@link CommitDescriptor} to a {@link CommitTreeRevision} */
	protected static CommitTreeRevision toCommitTreeRevision(CommitDescriptor commit) {
		// The revision string is the decimal timestamp, matching the parsing done during
		// expansion.
		return new CommitTreeRevision(Long.toString(commit.getTimestamp()), commit.getBranchName());
	}

	/** Returns the external upload {@link CommitTreeIndex} for this repository. */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/** Store of raw uploads. */
	protected abstract IStore getUploadStore();

	protected abstract String getRepositoryIdentifier();

	/** Processes the given {@link CommitTreeNode} before it is marked as processed. */
	protected abstract void processCommitTreeNode(CommitTreeNode commitTreeNode) throws StorageException;

	/**
	 * Helper method to create the actual trigger.
	 */
	public static void createTrigger(String blockName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		createPeriodicTrigger(proxy, new TriggerBuilder(blockName));
	}

	/**
	 * Configures the given trigger as a periodic, low-priority trigger and creates it.
	 */
	public static void createPeriodicTrigger(ProjectCreationProxy proxy, TriggerBuilder changeTrigger)
			throws ProjectConfigurationException {
		// Runs every 600 seconds, which gives the stated 10 minute delay after uploads.
		changeTrigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS, SCHEDULING_INTERVAL_IN_SECONDS);
		changeTrigger.setSchedulingParameter(ESchedulingParameter.WARM_UP_ITERATIONS, "2");

		// Output-isolated, low-priority scheduling keeps this periodic poll from blocking other
		// triggers.
		changeTrigger.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.OUTPUT_ISOLATED.name());
		changeTrigger.setSchedulingParameter(ESchedulingParameter.LOW_PRIO, Boolean.toString(true));

		proxy.createTrigger(changeTrigger);
	}
}
