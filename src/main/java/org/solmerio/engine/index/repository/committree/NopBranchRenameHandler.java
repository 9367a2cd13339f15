/*
 * Implements every rename and unrename direction as the identity. Each method hands back the very
 * object it received, lists included, so callers see branch names unchanged and keep working on
 * the same list instance.
 */
package org.solmerio.engine.index.repository.committree;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * No-operation implementation.
 */
public class NopBranchRenameHandler implements IBranchRenameHandler {

	@Override
	public PairList<String, String> getSortedMapping() {
		// A fresh, empty mapping is built on each call, so pairs a caller adds to it never show up
		// in later calls.
		return new PairList<>();
	}

	@Override
	public CommitDescriptor renameBranch(CommitDescriptor commitDescriptor) {
		return commitDescriptor;
	}

	@Override
	public String renameBranch(String branchName) {
		return branchName;
	}

	@Override
	public String unrenameBranch(String branchName) {
		return branchName;
	}

	@Override
	public CommitTreeRevision renameBranch(CommitTreeRevision revision) {
		return revision;
	}

	@Override
	public CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		return revision;
	}

	@Override
	public List<CommitTreeRevision> renameBranch(List<CommitTreeRevision> revisions) {
		return revisions;
	}

	@Override
	public List<CommitTreeRevision> unrenameBranch(List<CommitTreeRevision> revisions) {
		return revisions;
	}

}
