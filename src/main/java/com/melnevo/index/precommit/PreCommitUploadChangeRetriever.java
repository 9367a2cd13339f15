package com.melnevo.index.precommit;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Retrieves the changes of pre-commit uploads into the pre-commit commit tree.
 */
@ASolmeRioProcessor
public class PreCommitUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** The prefix for revision strings for pre-commit uploads */
	/* package */ static final String REVISION_PREFIX = "Pre-Commit Upload: ";

	/** The identifier of the precommit "repository". */
	public static final String REPOSITORY_IDENTIFIER = "precommit";

	/** The index storing the uploaded pre-commit info. */
	@ASolmeRioFieldParameter(parameter = "pre-commit-staging", attribute = "raw-store")
	public IStore preCommitUploadRawStore;

	/** The commit history for pre-commit uploads */
	@ASolmeRioFieldParameter(parameter = "precommit-commit-tree", attribute = "rw-index")
	public CommitTreeIndex commitTreeIndex;

	/** {@inheritDoc} */
	@Override
	protected void processCommitTreeNode(CommitTreeNode commitTreeNode) {
		// Nothing to do for pre-commit uploads.
	}

	/**
	 * Returns the revision string for the given pre-commit upload commit.
	 */
	/* package */ static String toRevisionString(CommitDescriptor commit) {
		// Only the fixed prefix and the formatted timestamp go into the string. The branch is not
		// included, so the string alone does not identify the branch.
		return REVISION_PREFIX + DateUtils.getUiFormattedDateString(commit.getTimestamp());
	}

	/** {@inheritDoc} */
	@Override
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit, List<CommitTreeRevision> parentRevisions) throws StorageException {
		// The staging store is branched and keyed by branch name and timestamp. The reading store
		// must be built from the same two values the upload was stored under, or its commit info
		// is not found.
		BranchCommitReadingStore storeForCommit = new BranchCommitReadingStore(
			preCommitUploadRawStore, BranchedStoreUtils.createCommitName(commit.getBranchName(), commit.getTimestamp()));
		PreCommitUploadCommit commitInfo = new PreCommitUploadStagingIndex(storeForCommit).getCommitInfo();

		// The parent revisions come from the caller, and the upload's recorded parent commit is
		// passed as well. CCSMAssert::fail is supplied as a callback, so anything the tree reports
		// through it becomes an assertion failure.
		CommitTreeRevision commitTreeRevision = toCommitTreeRevision(commit);
		commitTree.addNode(commitTreeRevision, commit.getTimestamp(),
			parentRevisions, CCSMAssert::fail,
			commitInfo.getParentCommit()
		);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isCodeUpload() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		return REPOSITORY_IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getUploadStore() {
		return preCommitUploadRawStore;
	}

}
