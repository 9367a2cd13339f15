package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalUploadIndexBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterUtils;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Abstract base class for ExternalUploadPersisters. The responsibility of a persister is to read the data from an
 * {@link ExternalUploadIndexBase} and persist this data to the Melnevo index.
 */
public abstract class ExternalUploadPersisterBase<T extends Serializable> extends AnalysisStepBase {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ElementHistoryIndex elementHistoryIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogIndex logIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogFileIndex logFileIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	/**
	 * Final so that subclasses plug in only through the abstract hooks and cannot skip the checks
	 * below.
	 */
	@Override
	public final void execute() throws StorageException {
		CommitDescriptor currentCommit = getSchedulingCommit();

		// An empty commit tree delta means nothing was uploaded for this commit, so scheduling is
		// treated as an error: the upload is marked failed and an AssertionError is thrown.
		assertAndDoFinally(getCommitTreeDelta().size() > 0, () -> "May not schedule with empty delta", currentCommit);

		CommitTree commitTree = getCommitTreeIndex().loadTree();
		ICommitTreeNode commitTreeNode = commitTree
				.getNodeByBranchAndAdjustedTimestamp(currentCommit.getBranchName(), currentCommit.getTimestamp());
		// The node is looked up by branch name and adjusted timestamp of the scheduling commit; a
		// missing node marks the upload failed before the step aborts.
		assertAndDoFinally(commitTreeNode != null, () -> "Expected commit tree to contain node for " + currentCommit,
				currentCommit);

		// Skipped nodes end the step without writing anything and without marking the upload as
		// failed.
		if (commitTreeNode.getState() == ECommitTreeNodeState.SKIPPED) {
			// commit has been skipped => no need to process
			return;
		}

		ParentedCommitDescriptor parentedCommit = this.commitDescriptorIndex.getCommit(currentCommit);
		// Processing needs the parent information from the commit descriptor index; without it the
		// additional nodes cannot be determined, so the step fails here.
		assertAndDoFinally(parentedCommit != null,
				() -> "Expected commit " + currentCommit + " to be present in commit descriptor index!", currentCommit);

		List<ICommitTreeNode> additionalNodes = RepositoryContentUpdaterUtils
				.determineRequiredAdditionalNodesToBeScanned(
					parentedCommit, commitTreeNode,
					new BranchRenamingCommitTreeFacade(commitTree, new StringTransformation(), getCommitTreeIndex()),
					this.commitDescriptorIndex, false);
		// The helper's list is reversed so commits are processed in the opposite of the order it
		// returns them, and the scheduling commit's own node is appended last so it is always
		// processed after every additional node.
		Collections.reverse(additionalNodes);
		additionalNodes.add(commitTreeNode);

		processCommitsForNodes(additionalNodes);
	}

	/**
	 * Every failed check first gives subclasses a chance to record the failure through
	 * markUploadAsFailed and only then throws, so the upload is marked even though the step
	 * aborts. The message supplier is evaluated twice, once for each use.
	 */
	private void assertAndDoFinally(boolean condition, Supplier<String> errorMessage, CommitDescriptor currentCommit)
			throws StorageException {
		if (!condition) {
			markUploadAsFailed(errorMessage.get(), currentCommit);
			throw new AssertionError(errorMessage.get());
		}
	}

	/**
	 * Method which can be overwritten by subclasses of the ExternalUploadPersisterBase in order to implement functionality
	 * to mark an upload as failed. It is called whenever one of the assert conditions written in the
	 * {@link ExternalUploadPersisterBase#execute()} method is violated. The default implementation does not do anything.
	 */
	protected void markUploadAsFailed(
			@SuppressWarnings("unused") String errorMessage,
			@SuppressWarnings("unused") CommitDescriptor currentCommit) throws StorageException {
		// do nothing by default
	}

	/**
	 * Retrieves the {@link KeyDelta} used to write the commit tree for the commits that were uploaded by this persister.
	 */
	protected abstract KeyDelta getCommitTreeDelta();

	/**
	 * Returns the branching layer of the {@link ExternalUploadIndexBase} from which to read.
	 */
	protected abstract IBranchingLayer getExternalUploadBranchingLayer();

	/**
	 * Creates the {@link ExternalUploadIndexBase} that corresponds to the specified commit tree node.
	 */
	protected ExternalUploadIndexBase<T> getExternalUploadIndex(ICommitTreeNode node) throws StorageException {
		// The store is read at the node's original timestamp on its branch, so each node sees the
		// upload data as it was at that commit rather than the latest state.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readTimestamp(node.getRevision().getBranchName(), node.getOriginalTimestamp());
		return createExternalUploadIndex(getExternalUploadBranchingLayer().openStore(historyAccessOption));
	}

	/**
	 * Creates an instance of the {@link ExternalUploadIndexBase} that is to be read by this persister.
	 */
	protected abstract ExternalUploadIndexBase<T> createExternalUploadIndex(IStore store);

	/**
	 * Process all commits given by the list of {@link ICommitTreeNode}s. The order and completeness criteria are described
	 * in {@link RepositoryContentUpdaterUtils#determineRequiredAdditionalNodesToBeScanned}.
	 */
	protected abstract void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodesToAnalyze)
			throws StorageException;

	/**
	 * The {@link CommitTreeIndex} this persister should use.
	 */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/**
	 * The identifier of the repository this persister is writing to.
	 */
	protected abstract String getRepositoryIdentifier();

	/**
	 * The commit type of this external upload persister.
	 */
	protected abstract ECommitType getCommitType();

	/**
	 * Writes a log entry for the given commit into the log index where the revision string is computed from the given
	 * prefix and the commit. Furthermore, the given properties, the repository identifier and the commit type are used to
	 * construct an {@link RepositoryLogEntry}.
	 *
	 * @param revisionPrefix      The prefix for the log entry's revision.
	 * @param commitMessage       Message for the commit.
	 * @param commitUser          User who committed.
	 * @param numAddedFiles       Number of files added in the commit.
	 * @param numEditedFiles      Number of files changed in the commit.
	 * @param numDeletedFiles     Number of files deleted in the commit.
	 */
	protected void writeRepositoryLogEntry(CommitDescriptor commit, String revisionPrefix, String commitMessage,
			String commitUser, int numAddedFiles, int numEditedFiles, int numDeletedFiles) throws StorageException {

		// The revision is the prefix, a colon and the commit's string form, so each prefix gives
		// one log entry per commit.
		String revision = revisionPrefix + ":" + commit.toString();
		RepositoryLogEntry logEntry = new RepositoryLogEntry(revision, commit, commitMessage, commitUser, numAddedFiles,
				numEditedFiles, numDeletedFiles, getRepositoryIdentifier(), getCommitType());

		this.logIndex.setEntry(logEntry);
	}

	/**
	 * Writes logfile entries into the log file index for the given commit. Paths which were added or changed
	 * (addedOrChangedFiles) are written as unflagged entries and paths that are deleted are written as flagged entries to
	 * the index. For paths contained in both collections, two entries will be written for the same path.
	 */
	protected void writeRepositoryLogFileEntries(CommitDescriptor commit, Collection<String> addedOrChangedFiles,
			List<String> deletedFiles) throws StorageException {

		// Entries for added or changed paths come first, unflagged, then deleted paths, flagged; a
		// path in both lists yields two entries.
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();

		for (String uniformPath : addedOrChangedFiles) {
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, false));
		}
		for (String uniformPath : deletedFiles) {
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, true));
		}

		this.logFileIndex.insertEntries(logFileEntries);
	}

}
