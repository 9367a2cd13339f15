package org.solmerio.engine.index.repository.committree;

/**
 * PROCESSED, EMPTY and SKIPPED count as done for scheduling. A parent in UNPROCESSED or SCHEDULED
 * makes getNonEmptyParents fail.
 */
public enum ECommitTreeNodeState {

	/** Initial state of every {@link CommitTreeNode}. */
	UNPROCESSED,

	/** This is not a real state, but a helper for scheduling the commit. */
	SCHEDULED,

	/**
	 * The node was processed. This has different implications:: a) It is the
	 * first commit (i.e., no parents) b) There is a diff c) The monolithic
	 * diff
	 */
	PROCESSED,

	/**
	 * There is no diff, but sync is still needed. This is the case, if:: a) The
	 * node is transitively required (e.g. parent of branching commit) b) There
	 * was no difference, or (during incremental run) only unrelated changes.
	 * Either way, the repo index has to point to this commit.
	 */
	EMPTY,

	/**
	 * Indicates the commit was skipped.
	 *
	 * Note that, just like {@link #EMPTY}, such commits are passed over when
	 * determining the non-empty parents of a node.
	 */
	SKIPPED,
}
