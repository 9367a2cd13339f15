package com.melnevo.index.external.update;

import com.melnevo.index.external.ExternalUploadIndexBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.FirstCodeCommitIndex;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterUtils;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for external upload persisters. Processing a commit also processes the additional commit tree nodes
 * that have to be scanned together with it.
 *
 * @see #process()
 */
public abstract class ExternalUploadPersisterBase<T extends Serializable> extends SolmeRioProcessorBase {

	/** The commit currently being processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor currentCommit;

	/** The commit descriptor index. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The element history index, available to subclasses. */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "rw-index")
	public ElementHistoryIndex elementHistoryIndex;

	/** Repository log for file count, date, etc. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "rw-index")
	public RepositoryLogIndex logIndex;

	/** Repository log for affected files */
	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "rw-index")
	public RepositoryLogFileIndex logFileIndex;

	/** Index for first code commit per branch */
	@ASolmeRioFieldParameter(parameter = "first-code-commit", attribute = "r-index")
	public FirstCodeCommitIndex firstCodeCommitIndex;

	protected String defaultBranchName;

	/**
	 * {@inheritDoc}
	 *
	 * Skipped nodes are ignored. Otherwise the additional nodes required for the current commit are determined and
	 * processed together with the node of the current commit, which comes last.
	 */
	@Override
	public Void process() throws SolmeRioException {
		defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
		CommitTree commitTree = getCommitTreeIndex().loadTree();
		ICommitTreeNode commitTreeNode = commitTree.getNodeByBranchAndAdjustedTimestamp(
				currentCommit.getBranchName(), currentCommit.getTimestamp());

		// The retriever only schedules commits that exist in the tree, so a missing node means the
		// indexes disagree.
		CCSMAssert.isNotNull(commitTreeNode,
				"Expected commit tree to contain node for " + currentCommit);
		// Skipped nodes lie before the branch's first code commit and must not produce any data.
		if (commitTreeNode.getState() == ECommitTreeNodeState.SKIPPED) {
			return null;
		}

		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(currentCommit);
		CCSMAssert.isNotNull(parentedCommit,
				"Expected commit " + currentCommit + " to be present in commit descriptor index!");

		Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
		// Matches the retriever's rule that only branches with a first code commit are
		// schedulable.
		Predicate<CommitTreeNode> isSchedulableFilter = node ->
				branchToFirstCodeCommit.containsKey(node.getAdjustedCommitDescriptor().getBranchName()
				);

		List<ICommitTreeNode> additionalNodes = RepositoryContentUpdaterUtils
				.determineRequiredAdditionalNodesToBeScanned(parentedCommit, commitTreeNode,
						new BranchRenamingCommitTreeFacade(commitTree, getLogger(), new StringTransformation(),
								getCommitTreeIndex()),
						commitDescriptorIndex, false, isSchedulableFilter, getLogger());

		// The additional nodes are reversed so they are processed in the opposite order, and the
		// current node is appended to come last.
		Collections.reverse(additionalNodes);
		additionalNodes.add(commitTreeNode);
		processCommitsForNodes(additionalNodes);

		return null;
	}

	/**
	 * Returns the raw external upload store.
	 */
	protected abstract IStore getExternalUploadRawStore();

	/**
	 * Returns the ExternalUpload branched index for the given node.
	 */
	protected ExternalUploadIndexBase<T> getExternalUploadIndex(ICommitTreeNode node) throws StorageException {
		String branch = node.getRevision().getBranchName();
		// The raw store is keyed by the original upload time, not by the adjusted timestamp used
		// for scheduling.
		long timestamp = node.getOriginalTimestamp();

		byte[] commitName = BranchedStoreUtils.createCommitName(branch, timestamp);
		BranchCommitReadingStore branchCommitReadingStore = new BranchCommitReadingStore(getExternalUploadRawStore(),
				commitName);
		return createExternalUploadIndex(branchCommitReadingStore);
	}

	/** Create the index for a particular commit from a given commit reading store */
	protected abstract ExternalUploadIndexBase<T> createExternalUploadIndex(BranchCommitReadingStore commitReadingStore);

	/**
	 * Processes the commits for the given nodes.
	 */
	protected abstract void processCommitsForNodes(List<ICommitTreeNode> nodesToBeProcessed) throws SolmeRioException;

	/** Returns the external upload {@link CommitTreeIndex} for this
	 * repository. */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	protected abstract String getRepositoryIdentifier();

	/** Create and insert a {@link RepositoryLogEntry} */
	protected void writeRepositoryLogEntry(CommitDescriptor commit, String revisionPrefix, String commitMessage,
			String commitUser, int numAddedFiles, int numEditedFiles, int numDeletedFiles) throws StorageException {
		// The prefix keeps revisions from different upload kinds apart for the same commit.
		String revision = revisionPrefix + ":" + commit.toString();
		RepositoryLogEntry untypedLogEntry = new RepositoryLogEntry(revision, commit, commitMessage, commitUser,
				numAddedFiles, numEditedFiles, numDeletedFiles, getRepositoryIdentifier(),
				EnumSet.noneOf(ECommitType.class));
		// The commit types follow from the repository identifier (see ECommitType).
		EnumSet<ECommitType> commitTypes = Arrays.stream(ECommitType.values())
				.filter(type -> type.repositoryLogEntryTest.test(untypedLogEntry))
				.collect(Collectors.toCollection(() -> EnumSet.noneOf(ECommitType.class)));
		RepositoryLogEntry logEntry = new RepositoryLogEntry(revision, commit, commitMessage, commitUser, numAddedFiles,
				numEditedFiles, numDeletedFiles, getRepositoryIdentifier(), commitTypes);
		logIndex.setEntry(logEntry);
	}

	/** Create and insert {@link RepositoryLogFileEntry}s */
	protected void writeRepositoryLogFileEntries(CommitDescriptor commit, Collection<String> addedOrChangedFiles,
			List<String> deletedFiles) throws StorageException {
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();
		for (String uniformPath : addedOrChangedFiles) {
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, false));
		}
		for (String uniformPath : deletedFiles) {
			logFileEntries.add(new RepositoryLogFileEntry(commit, uniformPath, true));
		}
		logFileIndex.insertEntries(logFileEntries);
	}
}
