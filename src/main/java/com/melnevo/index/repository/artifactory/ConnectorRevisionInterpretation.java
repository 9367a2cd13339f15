/*
 * Turns a revision string into a timestamp by looking up the node for that revision and branch in
 * another connector's commit tree. The tree is given once at construction and reused for every
 * lookup.
 */
package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Interprets a revision of an artifactory connector as a timestamp or revision of a foreign connector.
 */
public class ConnectorRevisionInterpretation implements ETimestampInterpretationFactory.ITimestampInterpretation {

	private final ICommitTree foreignCommitTree;

	/** Constructor. */
	public ConnectorRevisionInterpretation(ICommitTree foreignCommitTree) {
		CCSMAssert.isNotNull(foreignCommitTree);
		this.foreignCommitTree = foreignCommitTree;
	}

	/** {@inheritDoc} */
	@Override
	public long interpretTimestamp(String revision, String branchName) throws RepositoryException {
		// A revision missing from the tree for that branch is an error rather than a fallback.
		ICommitTreeNode node = foreignCommitTree.getNodeByRevision(new CommitTreeRevision(revision, branchName));
		if (node == null) {
			throw new RepositoryException(
					"No node found for revision " + revision + " and branch " + branchName);
		}
		// The adjusted timestamp takes precedence over the original one when present.
		return node.getAdjustedTimestamp().orElse(node.getOriginalTimestamp());
	}
}
