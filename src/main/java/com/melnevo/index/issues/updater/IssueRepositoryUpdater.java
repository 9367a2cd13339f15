/*
 * Records a scheduling commit of work item changes as a code commit in the repository indexes.
 * execute reads the commit's changes from the single spec item changes index and adds the commit
 * to the persisted commit tree. It then passes the changes and that tree to the project repository
 * change index and writes one summary log entry and one log file entry per change. Finally it
 * registers the commit as a code commit. The tree is updated first because the change index merges
 * the updated tree.
 */
package com.melnevo.index.issues.updater;

import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.wia.MelnevoIssue;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.repository.FirstCodeCommitIndex;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Updates a set of indexes that keep information about which work items were changed by which (scheduling) commits.
 * We store commit trees, the
 * repository log, file specific changes entries and register when code commits occurred.
 */
@SuppressWarnings("deprecation")
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class IssueRepositoryUpdater<T extends MelnevoIssue> extends AnalysisStepBase {

	/** The temporary work item index containing all work item updates */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "single-specitemchanges")
	protected SpecItemChangesIndex changeIndex;

	/** The passed through repository changes. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

	/** The commit tree index containing the tree with work item changes being inserted into. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "commit-tree")
	protected CommitTreeIndex commitTreeIndex;

	/** The repository log index */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogIndex repositoryLogIndex;

	/** The repository log file index */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogFileIndex repositoryLogFileIndex;

	/** Where we store the first code commit */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FirstCodeCommitIndex firstCodeCommitIndex;

	/** Delta for partially updatable index access */
	@DeltaSource(value = SpecItemChangesIndex.class, indexName = "single-specitemchanges")
	protected KeyDelta changeDelta;

	/** Connector id of the connector. */
	@StepParameter("connector-id")
	protected String connectorId;

	@Override
	public void execute() throws Exception {
		// All later steps use this same list of changes for the scheduling commit.
		List<RepositoryChangeEntry> changes = changeIndex.getEntriesForCommit(getSchedulingCommit());
		CommitTree commitTree = updateCommitTree();

		updateRepositoryChangeIndex(changes, commitTree);

		updateRepositoryLogIndex(changes);
		updateRepositoryLogFileIndex(changes);

		updateFirstCodeCommitIndex();
	}

	private void updateFirstCodeCommitIndex() throws StorageException {
		// Every scheduling commit is offered to this index.
		firstCodeCommitIndex.insertCodeCommit(getSchedulingCommit());
	}

	private void updateRepositoryLogFileIndex(List<RepositoryChangeEntry> changes) throws StorageException {
		// Each change becomes one log file entry for the scheduling commit. The entry is flagged
		// as a deletion only for DELETE changes.
		repositoryLogFileIndex.insertEntries(CollectionUtils.map(changes, this::toRepositoryLogFileEntry));
	}

	private @NonNull RepositoryLogFileEntry toRepositoryLogFileEntry(RepositoryChangeEntry change) {
		return new RepositoryLogFileEntry(getSchedulingCommit(), change.getRepositoryPath(), isDeletion(change));
	}

	private static boolean isDeletion(RepositoryChangeEntry change) {
		return change.getChangeType() == ERepositoryChangeType.DELETE;
	}

	private void updateRepositoryLogIndex(List<RepositoryChangeEntry> changes) throws StorageException {
		repositoryLogIndex.setEntry(buildRepositoryLogEntry(changes));
	}

	private void updateRepositoryChangeIndex(List<RepositoryChangeEntry> changes, CommitTree commitTree)
			throws StorageException {
		projectRepositoryChangeIndex.addChangedFiles(changes);
		// The tree passed here already contains the node for the scheduling commit, which is why
		// updateCommitTree must run first.
		projectRepositoryChangeIndex.mergeCommitTree(commitTree, connectorId);
	}

	private CommitTree updateCommitTree() throws StorageException {
		// The tree is loaded, gets a node for the scheduling commit, has its live branch replaced,
		// and is persisted before being returned to the caller.
		CommitTree commitTree = commitTreeIndex.loadTree();

		CommitDescriptor schedulingCommit = getSchedulingCommit();
		List<CommitTreeRevision> parentCommits = getParentCommits(commitTree, schedulingCommit.getBranchName());

		commitTree.addNode(toCommitTreeRevision(schedulingCommit), schedulingCommit.getTimestamp(), parentCommits);
		// The live branches are replaced by just this commit's branch, not added to.
		commitTree.setLiveBranchNames(Collections.singleton(schedulingCommit.getBranchName()));
		commitTree.persist();

		return commitTree;
	}

	/**
	 * The result has at most one parent: the latest revision already in the tree for the same
	 * branch. It is empty for the first commit on a branch, which still gives a valid tree.
	 */
	private static @NonNull List<CommitTreeRevision> getParentCommits(CommitTree commitTree, String branchName) {
		return commitTree.getLatestContainedRevisionForBranch(branchName)
				.map(revision -> new CommitTreeRevision(revision, branchName))
				.map(List::of)
				// if there is no suitable parent commit we still need to build a valid commit tree
				.orElseGet(Collections::emptyList);
	}

	private @NonNull CommitTreeRevision toCommitTreeRevision(CommitDescriptor schedulingCommit) {
		// The commit's revision is its timestamp as text, on the commit's own branch.
		return new CommitTreeRevision(getRevision(schedulingCommit), schedulingCommit.getBranchName());
	}

	private @NonNull RepositoryLogEntry buildRepositoryLogEntry(List<RepositoryChangeEntry> changes) {
		// Change types are counted into three buckets; [ADD, EDIT, DELETE, MOVE] gives 1 added, 2
		// changed and 1 deleted. External analysis uploads are not counted, and any type not
		// listed throws.
		int added = 0, deleted = 0, changed = 0;
		for (RepositoryChangeEntry change : changes) {
			switch (change.getChangeType()) {
			case ADD:
			case COPY:
				added++;
				break;
			case DELETE:
				deleted++;
				break;
			case EDIT:
			case MOVE:
			case ORIGIN_CHANGE:
				changed++;
				break;
			case EXTERNAL_ANALYSIS_UPLOAD:
				// We skip these entries here
				break;
			default:
				throw new UnsupportedOperationException(
						"Unsupported change type: %s".formatted(change.getChangeType()));
			}
		}
		// The scheduling commit's timestamp is used as the revision, with fixed message and author
		// texts, the counts in added, changed, deleted order, and the type CODE_COMMIT.
		return new RepositoryLogEntry(getRevision(getSchedulingCommit()), getSchedulingCommit(), "Work Item update",
				"Melnevo", added, changed, deleted, connectorId, ECommitType.CODE_COMMIT);
	}

	private @NonNull String getRevision(CommitDescriptor commit) {
		// A timestamp of 12345 gives the revision "12345", so commits with equal timestamps get
		// equal revisions.
		return String.valueOf(commit.getTimestamp());
	}
}
