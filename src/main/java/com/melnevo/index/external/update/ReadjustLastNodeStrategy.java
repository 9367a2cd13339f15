/*
 * Marks every node of the branch that lies before its first code commit as skipped, except the one
 * with the latest original timestamp, which gets the first code commit's timestamp through the
 * adjustment index and is returned for processing.
 */
package com.melnevo.index.external.update;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Skips all commits that are now before the first code commit for this branch except the last one. Sets the timestamp
 * of this commit to the timestamp of the first code commit.
 */
public class ReadjustLastNodeStrategy extends CommitTreeNodeSkipStrategyBase {

	private final TimestampAdjustmentIndex timestampAdjustmentIndex;

	public ReadjustLastNodeStrategy(CommitTree commitTree, String branch, long timestampOfFirstCodeCommit,
			TimestampAdjustmentIndex timestampAdjustmentIndex) {
		super(commitTree, branch, timestampOfFirstCodeCommit);
		this.timestampAdjustmentIndex = timestampAdjustmentIndex;
	}

	@Override
	protected Optional<CommitTreeNode> skipCommitsBeforeFirstCodeCommit(List<CommitTreeNode> commitsBeforeFirstCodeCommit)
			throws StorageException {
		if (commitsBeforeFirstCodeCommit.isEmpty()) {
			return Optional.empty();
		}

		// Sorting ascending by original timestamp puts the latest node last; for example, nodes at
		// 100, 300 and 200 become 100, 200 and 300, so the node at 300 is kept.
		List<CommitTreeNode> orderedNodesBeforeTimestamp = CollectionUtils.sort(commitsBeforeFirstCodeCommit,
				Comparator.comparingLong(CommitTreeNode::getOriginalTimestamp));
		CommitTreeNode oldestNode = CollectionUtils.getLast(orderedNodesBeforeTimestamp);
		orderedNodesBeforeTimestamp.forEach(node -> {
			if (node != oldestNode) {
				// Only the kept node stays in its current state; all earlier ones are skipped.
				node.setState(ECommitTreeNodeState.SKIPPED);
			}
		});

		// Records the first code commit's timestamp for the kept node in the adjustment index.
		timestampAdjustmentIndex.adjustTimestamp(timestampOfFirstCodeCommit, oldestNode);

		return Optional.of(oldestNode);
	}
}
