/*
 * Configures the shared external-upload retriever for finding blacklist uploads. Its overrides
 * supply the staging raw store to read uploads from, the commit tree index to write into, and the
 * identifier used in logs. It does no work per commit tree node. The skip strategy is a
 * ReadjustLastNodeStrategy built with the inherited timestamp adjustment index.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.index.external.update.CommitTreeNodeSkipStrategyBase;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ReadjustLastNodeStrategy;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Loads changes from the external finding blacklisting upload index.
 */
@ASolmeRioProcessor(description = "Loads changes from the finding blacklist staging index.")
public class FindingBlacklistChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** The finding blacklisting prefix */
	public static final String FINDING_BLACKLISTING_PREFIX = "finding-blacklisting";

	/** The name of the commit tree index */
	public static final String COMMIT_TREE_INDEX_NAME = "finding-blacklist-commit-tree";

	/** The identifier shown in the logs */
	public static final String FINDING_BLACKLIST_REPOSITORY_IDENTIFIER = "Finding blacklist uploads";

	/** The finding blacklist staging index raw store. */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist-staging", attribute = "raw-store", description = "The finding blacklist staging index")
	public IStore findingBlacklistRawStore;

	/** The commit tree index. */
	@ASolmeRioFieldParameter(parameter = COMMIT_TREE_INDEX_NAME, attribute = "rw-index", description = "The index containing the commit tree")
	public CommitTreeIndex commitTreeIndex;

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		// The same index name is bound to the persister as its read-only commit tree, so nodes
		// written here are what it later processes.
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getUploadStore() {
		return findingBlacklistRawStore;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		// Matches the literal identifier returned by the persister, so both processors log under
		// one name.
		return FINDING_BLACKLIST_REPOSITORY_IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	protected void processCommitTreeNode(CommitTreeNode commitTreeNode) {
		// Nothing to do
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeNodeSkipStrategyBase getCommitTreeNodeSkipStrategy(CommitTree commitTree,
			String branch, long timestampOfFirstCodeCommit) {
		// A new strategy is created on each call from the given tree, branch and first code commit
		// timestamp.
		return new ReadjustLastNodeStrategy(commitTree, branch, timestampOfFirstCodeCommit,
				timestampAdjustmentIndex);
	}

}
