/*
 * Connects the review upload raw store and the element review commit tree index to the shared
 * upload-retrieval base class through the getters below. The commit tree it fills under
 * COMMIT_TREE_INDEX_NAME is the one ElementReviewChangePersister reads, and both use
 * REPOSITORY_IDENTIFIER. Per-node processing adds nothing here.
 */
package com.melnevo.index.reviews;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Loads changes from the review upload index into the commit tree index.
 */
@ASolmeRioProcessor(description = "Loads changes from the review upload index.")
public class ElementReviewChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** The name of the commit tree index */
	public static final String COMMIT_TREE_INDEX_NAME = "element-review-commit-tree";

	/**
	 * Returned as the repository identifier by both this retriever and
	 * ElementReviewChangePersister, so the two stay aligned.
	 */
	public static final String REPOSITORY_IDENTIFIER = "Review commits";

	/**
	 * Bound to the same parameter name as ElementReviewUploadIndex.INDEX_NAME and the persister's
	 * upload store, so both read the same uploads.
	 */
	@ASolmeRioFieldParameter(parameter = "element-review-uploads", attribute = "raw-store", description = "The review upload index")
	public IStore reviewUploadRawStore;

	/** The commit tree for the commits. */
	@ASolmeRioFieldParameter(parameter = COMMIT_TREE_INDEX_NAME, attribute = "rw-index", description = "The index containing the commit tree")
	public CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return this.commitTreeIndex;
	}

	@Override
	protected IStore getUploadStore() {
		return this.reviewUploadRawStore;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return ElementReviewChangeRetriever.REPOSITORY_IDENTIFIER;
	}

	@Override
	protected void processCommitTreeNode(CommitTreeNode commitTreeNode) {
		//Nothing to do here
	}

}
