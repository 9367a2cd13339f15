package com.melnevo.index.external.update;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Loads changes from an {@link ExternalAnalysisResultIndex}.
 */
@ASolmeRioProcessor(description = "Loads changes from an ExternalAnalysisResultIndex.")
public class ExternalAnalysisResultsChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** The name of the index for the cached commit tree. */
	public static final String COMMIT_TREE_INDEX_NAME = "external-analysis-commit-tree";

	/** The store containing the external analysis results. */
	@ASolmeRioFieldParameter(parameter = "external-analysis-results", attribute = "raw-store", description = "The store containing external analysis results.")
	public IStore externalAnalysisResultStore;

	/** The {@link CommitTreeIndex} that holds the commit information */
	@ASolmeRioFieldParameter(parameter = "external-analysis-commit-tree", attribute = "rw-index", description = "The index containing the commit tree.")
	public CommitTreeIndex commitTreeIndex;

	/**
	 * This retriever only needs the commit tree walk from the base class; the individual nodes
	 * carry nothing to record here.
	 */
	@Override
	protected void processCommitTreeNode(CommitTreeNode commitTreeNode) {
		// nothing to do here
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		// Must be the index bound to the external analysis commit tree parameter, so commits are
		// tracked separately from other upload kinds.
		return commitTreeIndex;
	}

	@Override
	protected IStore getUploadStore() {
		// Uploads are read from the raw external analysis results store rather than from an index
		// view.
		return externalAnalysisResultStore;
	}

	@Override
	protected String getRepositoryIdentifier() {
		// Fixed label identifying this retriever's repository to the base class.
		return "external analysis";
	}
}
