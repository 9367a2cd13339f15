/*
 * Writes one pre-commit upload from the branched staging store into the regular project indexes.
 * processCommitsForNodes reads the upload's commit info for the single commit tree node. It
 * collects content, history, change and log-file entries for new files (ADD), changed files (EDIT)
 * and deleted files (DELETE), then writes each index in one batch. The commit tree index must be
 * set through setCommitTreeAndDelta before processing.
 */
package com.melnevo.index.precommit;

import com.melnevo.index.external.update.ExternalUploadPersisterBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Writes the content of a pre-commit upload to the normal ({@link BasicTokenElementIndex}) stores.
 */
@ASolmeRioProcessor
public class PreCommitUploadPersister extends ExternalUploadPersisterBase<PreCommitUploadCommit> {

	/** The token element index to write uploaded files to. */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "rw-index")
	public BasicTokenElementIndex basicElementIndex;

	/** The repository changes index. */
	@ASolmeRioFieldParameter(parameter = "project-repositorychanges", attribute = "rw-index")
	public ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

	/** The index storing the uploaded pre-commit info. */
	@ASolmeRioFieldParameter(parameter = "pre-commit-staging", attribute = "raw-store")
	public IStore preCommitUploadStagingIndexRawStore;

	/** The (virtual) commit tree for pre-commit. */
	private CommitTreeIndex commitTreeIndex;

	/**
	 * Set commit tree index and delta to which the new file changes should be added.
	 */
	@ASolmeRioParameter(name = "precommit-commit-tree",
			minOccurrences = 1, maxOccurrences = 1)
	public void setCommitTreeAndDelta(@ASolmeRioAttribute(name = "r-index") CommitTreeIndex commitTreeIndex,
									  @ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// An empty delta fails the assertion. The delta is only checked, not stored.
		CCSMAssert.isFalse(delta.isEmpty(), "May not schedule with empty delta");
		this.commitTreeIndex = commitTreeIndex;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws SolmeRioException {
		// Any node count other than one fails the assertion, and only the first node's upload is
		// read.
		CCSMAssert.isTrue(commitTreeNodes.size() == 1,
				"For pre-commit we expect exactly one node and no interference with other repos!");
		ICommitTreeNode commitTreeNode = commitTreeNodes.get(0);

		// The upload info holds the new and changed paths with their contents, the deleted paths,
		// the user name and the upload commit.
		PreCommitUploadCommit uploadInfo = getExternalUploadIndex(commitTreeNode)
				.getCommitInfo();

		// The collections are filled first and written afterwards, so each index gets one batched
		// write.
		PairList<String, BasicTokenElementInfo> contentValues = new PairList<>();
		PairList<String, ElementHistoryEntry> historyValues = new PairList<>();
		List<RepositoryChangeEntry> changeEntries = new ArrayList<>();
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<>();

		// Both calls append to the same collections and differ only in change type.
		insertFiles(uploadInfo, contentValues, historyValues, changeEntries, repositoryLogFileEntries,
				ERepositoryChangeType.ADD, uploadInfo.getNewFiles());
		insertFiles(uploadInfo, contentValues, historyValues, changeEntries, repositoryLogFileEntries,
				ERepositoryChangeType.EDIT, uploadInfo.getChangedFiles());

		// Content is written before deletions are handled. A path listed both as added or changed
		// and as deleted is therefore removed again.
		basicElementIndex.setValues(contentValues);

		// Adds the DELETE entries to the lists and removes the deleted paths from the token
		// element index.
		handleDeletions(uploadInfo, historyValues, changeEntries, repositoryLogFileEntries);

		// History and log-file entries are written only after handleDeletions has appended the
		// DELETE entries.
		elementHistoryIndex.setValues(historyValues);
		logFileIndex.insertEntries(repositoryLogFileEntries);
		projectRepositoryChangeIndex.addChangedFiles(changeEntries);
		// The loaded pre-commit tree is merged under the fixed identifier "__precommit__".
		projectRepositoryChangeIndex.mergeCommitTree(commitTreeIndex.loadTree(), "__precommit__");

		// Records the user name and the new, changed and deleted counts. For example, two new
		// files and one changed file give 2, 1 and 0.
		writeRepositoryLogEntry(currentCommit, PreCommitUploadChangeRetriever.REVISION_PREFIX,
				PreCommitUploadChangeRetriever.toRevisionString(currentCommit), uploadInfo.getUsername(),
				uploadInfo.getNewFiles().size(), uploadInfo.getChangedFiles().size(),
				uploadInfo.getDeletedFiles().size());
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		return PreCommitUploadChangeRetriever.REPOSITORY_IDENTIFIER;
	}

	/** Records the files within one {@link ERepositoryChangeType} into additional basic indexes. */
	private void insertFiles(PreCommitUploadCommit uploadInfo, PairList<String, BasicTokenElementInfo> contentValues,
							 PairList<String, ElementHistoryEntry> historyValues,
							 List<RepositoryChangeEntry> changeEntries,
							 List<RepositoryLogFileEntry> repositoryLogFileEntries,
							 ERepositoryChangeType changeType, PairList<String, String> pathAndContent) {
		// Each path adds exactly one entry to each of the four collections, all tagged with the
		// given change type.
		pathAndContent.forEach((uniformPath, content) -> {
			try {
				historyValues.add(uniformPath, new ElementHistoryEntry(changeType, currentCommit));
			} catch (SolmeRioException e) {
				// A failure to create the history entry is turned into an assertion failure.
				CCSMAssert.fail("Can not happen: " + e.getMessage());
			}

			// The language is derived from the path alone. Both list arguments are empty.
			contentValues.add(uniformPath,
					new BasicTokenElementInfo(uniformPath, ELanguage.fromPath(uniformPath), content,
							CollectionUtils.emptyList(), CollectionUtils.emptyList()));

			// The revision string comes from the upload's own commit, while history and log-file
			// entries use currentCommit.
			changeEntries.add(new RepositoryChangeEntry(uniformPath,
					PreCommitUploadChangeRetriever.toRevisionString(uploadInfo.getCommit()), changeType,
					uploadInfo.getCommit()));

			// The flag is false here and true for the deleted paths in handleDeletions.
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(currentCommit, uniformPath, false));
		});
	}

	/** Handles deletions of the upload. */
	private void handleDeletions(PreCommitUploadCommit uploadInfo, PairList<String, ElementHistoryEntry> historyValues,
								 List<RepositoryChangeEntry> changeEntries,
								 List<RepositoryLogFileEntry> repositoryLogFileEntries)
			throws SolmeRioException, StorageException {
		for (String deletedPath : uploadInfo.getDeletedFiles()) {
			historyValues.add(deletedPath, new ElementHistoryEntry(ERepositoryChangeType.DELETE, currentCommit));
			changeEntries.add(new RepositoryChangeEntry(deletedPath,
					PreCommitUploadChangeRetriever.toRevisionString(uploadInfo.getCommit()),
					ERepositoryChangeType.DELETE, uploadInfo.getCommit()));
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(currentCommit, deletedPath, true));
		}
		// Deleted paths never get a content entry and are removed only after the new and changed
		// contents were written.
		basicElementIndex.removeValues(uploadInfo.getDeletedFiles());
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getExternalUploadRawStore() {
		return preCommitUploadStagingIndexRawStore;
	}

	/** {@inheritDoc} */
	@Override
	protected PreCommitUploadStagingIndex createExternalUploadIndex(BranchCommitReadingStore commitReadingStore) {
		return new PreCommitUploadStagingIndex(commitReadingStore);
	}
}
