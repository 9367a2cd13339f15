package com.melnevo.index.external.update;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;

/**
 * A {@link ICommitTreeNodeSkipStrategy} that skips all commit tree nodes.
 */
public class SkipAllNodesStrategy extends CommitTreeNodeSkipStrategyBase {

	public SkipAllNodesStrategy(CommitTree commitTree, String branch,
			long timestampOfFirstCodeCommit) {
		super(commitTree, branch, timestampOfFirstCodeCommit);
	}

	@Override
	protected Optional<CommitTreeNode> skipCommitsBeforeFirstCodeCommit(
			List<CommitTreeNode> commitsBeforeFirstCodeCommit) {
		commitsBeforeFirstCodeCommit.forEach(
				commitTreeNode -> commitTreeNode.setState(ECommitTreeNodeState.SKIPPED));
		return Optional.empty();
	}
}
