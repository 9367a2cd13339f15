package com.melnevo.index.external.update;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Change retriever that scans the {@link CommitTreeIndex} and
 * {@link ExternalAnalysisResultIndex} to compute the relevant commit diffs to
 * process updates for external uploads.
 */
@AnalysisStep(hints = EAnalysisStepParameter.COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS)
public class ExternalAnalysisResultsChangeRetriever extends ExternalUploadChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the {@link CommitTreeIndex} that is managed by this class. */
	public static final String COMMIT_TREE_INDEX_NAME = "external-analysis-commit-tree";

	/**
	 * The {@link IBranchingLayer} to store the actual external analysis results.
	 * Resolved as in-parameter.
	 */
	@SuppressWarnings("unused")
	@BranchingLayerAccess(ExternalAnalysisResultIndex.class)
	private IBranchingLayer externalAnalysisResultBranchingLayer;

	/** The {@link CommitTreeIndex} in which the commit edges are stored. */
	@SuppressWarnings("unused")
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	/** The index in which the processing status for the uploads is stored. */
	@SuppressWarnings("unused")
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IBranchingLayer getUploadBranchingLayer() {
		return externalAnalysisResultBranchingLayer;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return "external analysis";
	}

	@Override
	protected void processCommitsAfterNodesWereAdded(List<ParentedCommitDescriptor> commitsThatNodesWereAddedFor)
			throws StorageException {
		super.processCommitsAfterNodesWereAdded(commitsThatNodesWereAddedFor);
		// Only newly added commits are marked QUEUED, with no status messages.
		markUploadsAs(EExternalAnalysisProcessingStatus.QUEUED, commitsThatNodesWereAddedFor, Collections.emptyList());
	}

	/**
	 * Marks the uploads for these commits with the given processing status. This
	 * is used after a commit tree synchronization to keep the processing status
	 * up to date for the included commits.
	 */
	private void markUploadsAs(EExternalAnalysisProcessingStatus processingStatus,
							   List<? extends CommitDescriptor> commits, List<String> statusMessages) throws StorageException {
		// Reading, building and writing the statuses all happen under the index lock, so the old
		// statuses used to build the pairs still match what is stored when they are written.
		statusIndex.runWithLock(statusIndexAccess -> {
					PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses = new PairList<>();
					List<@Nullable ExternalAnalysisStatusInfo> oldStatuses = statusIndexAccess.getStatus(commits);
					// New statuses are added before copied ones, so the pair list does not follow
					// the order of the input commits; only the pairing of old with new is relied
					// on.
					addNewStatusesWithoutExistingOldStatuses(commits, oldStatuses, oldAndNewStatuses);
					copyExistingOldStatusesToNewStatuses(oldStatuses, oldAndNewStatuses);
					oldAndNewStatuses.getSecondList()
									 .forEach(externalAnalysisStatusInfo -> updateNewStatus(processingStatus,
											 statusMessages, externalAnalysisStatusInfo));
					statusIndexAccess.updateStatuses(oldAndNewStatuses);
				}
		);
	}

	/**
	 * Updates the timestamp of the most recent processing step if it has the
	 * given properties, otherwise adds a new processing step.
	 */
	private static void updateNewStatus(EExternalAnalysisProcessingStatus processingStatus, List<String> statusMessages,
										ExternalAnalysisStatusInfo externalAnalysisStatusInfo) {
		ExternalAnalysisProcessingStepInfo mostRecentExternalAnalysisProcessingStepInfo = CollectionUtils.getLast(
				externalAnalysisStatusInfo.getProcessingSteps());
		// Repeating the same status with the same messages only refreshes the timestamp, so the
		// step history does not grow on every synchronization.
		if (mostRecentExternalAnalysisProcessingStepInfo != null &&
				mostRecentExternalAnalysisProcessingStepInfo.hasEqualProperties(statusMessages, processingStatus, true)) {
			// equal processing steps: only update timestamp
			mostRecentExternalAnalysisProcessingStepInfo.updateTimestamp();
			return;
		}
		ExternalAnalysisProcessingStepInfo stepInfo = new ExternalAnalysisProcessingStepInfo(processingStatus, true);
		// Messages are added only when there are any, which leaves a QUEUED step without messages.
		if (!statusMessages.isEmpty()) {
			stepInfo.addMessages(statusMessages);
		}
		externalAnalysisStatusInfo.addProcessingStep(stepInfo);
	}

	/**
	 * Creates new states for the commits that have no existing old state and
	 * adds them to the given list of old and new states.
	 */
	private void addNewStatusesWithoutExistingOldStatuses(List<? extends CommitDescriptor> commits,
														  List<@Nullable ExternalAnalysisStatusInfo> oldStatuses,
														  PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses) throws StorageException {
		List<ExternalAnalysisStatusInfo> newStatusWithoutOldStates = markUploadsWithoutOldState(
				getCommitsWithoutExistingStatus(commits, oldStatuses));
		newStatusWithoutOldStates.forEach(newStatus -> oldAndNewStatuses.add(null, newStatus));
	}

	/**
	 * Copies the status info history for existing old states.
	 */
	private static void copyExistingOldStatusesToNewStatuses(List<@Nullable ExternalAnalysisStatusInfo> oldStatuses,
															 PairList<@Nullable ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses) {
		// A null old status means the commit has no stored status; those commits are handled in
		// addNewStatusesWithoutExistingOldStatuses.
		for (ExternalAnalysisStatusInfo existingOldStatus : CollectionUtils.filter(oldStatuses, Objects::nonNull)) {
			// existing state is copied and updated with new information
			ExternalAnalysisStatusInfo newStatus = ExternalAnalysisStatusInfo.copy(existingOldStatus,
					() -> CCSMAssert.fail("Should not happen"));
			oldAndNewStatuses.add(existingOldStatus, newStatus);
		}
	}

	/**
	 * Returns the commits for which no existing processing status is given, i.e. which have null in
	 * the old status list.
	 */
	private static @NonNull List<CommitDescriptor> getCommitsWithoutExistingStatus(
			List<? extends CommitDescriptor> commits, List<@Nullable ExternalAnalysisStatusInfo> oldStatuses) {
		List<CommitDescriptor> commitsWithoutExistingStatus = new ArrayList<>();
		// Relies on oldStatuses being index-aligned with commits: entry i is the status of commit
		// i.
		for (int i = 0; i < oldStatuses.size(); i++) {
			if (oldStatuses.get(i) == null) {
				commitsWithoutExistingStatus.add(commits.get(i));
			}
		}
		return commitsWithoutExistingStatus;
	}

	/**
	 * Creates new status infos for the external uploads of the given commits,
	 * for which no 'old' status was given.
	 */
	private List<ExternalAnalysisStatusInfo> markUploadsWithoutOldState(List<CommitDescriptor> commits)
			throws StorageException {
		List<ExternalAnalysisStatusInfo> newStatues = new ArrayList<>();
		// Assumes the result branching layer is a CommitLayeringBranchingLayer; any other layer
		// causes a ClassCastException. The returned list is index-aligned with commits.
		List<ExternalAnalysisCommitInfo> commitInfos =
				ExternalUploadIndexBase.loadCommitInfos(
						(CommitLayeringBranchingLayer) externalAnalysisResultBranchingLayer,
						commits);
		for (int i = 0; i < commits.size(); i++) {
			CommitDescriptor commit = commits.get(i);
			ExternalAnalysisCommitInfo commitInfo = commitInfos.get(i);
			ExternalAnalysisStatusInfo newStatus;
			if (commitInfo == null) {
				// Without a commit info the upload timestamp is 0 and no partition is recorded.
				newStatus = new ExternalAnalysisStatusInfo(commit, true, 0L, false);
			} else {
				newStatus = new ExternalAnalysisStatusInfo(commit, true, commitInfo.getUploadTimestamp(), false);
				newStatus.addPartition(commitInfo.getPartition());
			}
			newStatues.add(newStatus);
		}
		return newStatues;
	}

	@Override
	protected void reportSkippedNode(CommitTreeNode node) {
		ParentedCommitDescriptor commit = new ParentedCommitDescriptor(node.getBranchName(), node.getOriginalTimestamp());
		try {
			markUploadsAs(EExternalAnalysisProcessingStatus.SKIPPED, List.of(commit),
					Collections.singletonList("Upload was skipped as it dates before the first code commit."));
		} catch (StorageException e) {
			// A storage failure is only logged, so one skipped node does not stop processing of
			// the rest.
			LOGGER.error(e);
		}
	}
}
