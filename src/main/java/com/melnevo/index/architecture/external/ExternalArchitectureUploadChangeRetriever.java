/*
 * Supplies the generic external upload change retriever with what is specific to architecture
 * uploads: the raw upload store, the commit tree index, a fixed repository identifier and a skip
 * strategy. Per-node processing is left empty, so only the base class decides how commit tree
 * nodes are handled.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.index.external.update.CommitTreeNodeSkipStrategyBase;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ReadjustLastNodeStrategy;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.store.IStore;

/** Loads changes from an ExternalArchitectureUploadIndex. */
@ASolmeRioProcessor(description = "Loads changes from an ExternalArchitectureUploadIndex.")
public class ExternalArchitectureUploadChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** The repository identifier. */
	public static final String REPOSITORY_IDENTIFIER = "architecture upload";

	/** The external architecture upload index */
	@ASolmeRioFieldParameter(parameter = "external-architecture-uploads", attribute = "raw-store")
	public IStore externalArchitectureUploadStore;

	/** The commit tree index */
	@ASolmeRioFieldParameter(parameter = "external-architecture-commit-tree", attribute = "rw-index")
	public CommitTreeIndex commitTreeIndex;

	@Override
	protected void processCommitTreeNode(CommitTreeNode commitTreeNode) {
		/* nothing to do here. */
	}

	@Override
	protected String getRepositoryIdentifier() {
		// The persister returns this same constant, so both sides refer to one repository.
		return REPOSITORY_IDENTIFIER;
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected IStore getUploadStore() {
		return externalArchitectureUploadStore;
	}

	@Override
	protected CommitTreeNodeSkipStrategyBase getCommitTreeNodeSkipStrategy(CommitTree commitTree, String branch,
			long timestampOfFirstCodeCommit) {
		// Builds the readjusting strategy from the commit tree, the branch, the first code commit
		// timestamp and the inherited timestampAdjustmentIndex field.
		return new ReadjustLastNodeStrategy(commitTree, branch, timestampOfFirstCodeCommit,
				timestampAdjustmentIndex);
	}
}
