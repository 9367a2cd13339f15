package com.melnevo.index.repository.git;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Represents a commit in the git commit graph. Each node has a (possibly empty)
 * set of parents and a (possibly empty) set of children.
 */
public class GitCommitGraphNode extends CommitGraphNode {

	/** The commit itself. */
	@JsonProperty("commit")
	private final RevCommit commit;

	public GitCommitGraphNode(RevCommit commit) {
		// Uses the commit hash as the node name, so equal names mean the same commit.
		super(commit.getName());
		this.commit = commit;
	}

	/** {@inheritDoc} */
	@Override
	public long getCommitTimestamp() {
		// Milliseconds since the epoch of the committer time, not of the author time.
		return commit.getCommitterIdent().getWhen().getTime();
	}

	/** {@inheritDoc} */
	@Override
	public String getCommitMessage() {
		return commit.getFullMessage();
	}

	/** {@inheritDoc} */
	@Override
	public void resolve(Map<String, CommitGraphNode> nodesByName, Map<String, String> branchNamesByCommitName) {
		// Null when the commit has no branch mapping; hasBranchNameSet then returns false.
		branchName = branchNamesByCommitName.get(getName());

		if (commit.getParents() == null) {
			return;
		}
		for (RevCommit parent : commit.getParents()) {
			CommitGraphNode parentNode = nodesByName.get(parent.getName());
			// We only want commits that are in our commit graph.
			if (parentNode != null) {
				parents.add(parentNode);
				// Links both directions at once, which topSort and remove rely on.
				parentNode.successors.add(this);
			}
		}
	}

	@Override
	public AnyObjectId getCommitId() {
		return commit.getId();
	}

	/** {@inheritDoc} */
	@Override
	public RevCommit getCommit() {
		return commit;
	}

	@Override
	public String toString() {
		return "GitCommitGraphNode [commit=" + commit + ", branchName=" + branchName + "]";
	}
}
