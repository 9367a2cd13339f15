package com.melnevo.index.repository.git;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.jgit.revwalk.RevCommit;
import org.solmerio.engine.index.shared.RepositoryException;

/** A revision (commit) of a submodule, as referenced from a commit of its parent repository. */
public class GitSubModuleCommitReference {

	/** The submodule. */
	private final GitSubModuleRepository subModule;

	/** The referenced revision (commit id) in the submodule. */
	private final String revision;

	/** Constructor. */
	public GitSubModuleCommitReference(GitSubModuleRepository subModule, String revision) {
		this.subModule = subModule;
		this.revision = revision;
	}

	/** Returns the submodule. */
	public GitSubModuleRepository getSubModule() {
		return subModule;
	}

	/** Returns the referenced revision (commit id) in the submodule. */
	public String getRevision() {
		return revision;
	}

	/** Returns whether the referenced commit exists in the submodule. */
	public boolean commitExists() {
		return subModule.getOptionalCommit(revision).isPresent();
	}

	/** Returns the referenced commit; fails if it does not exist in the submodule. */
	public RevCommit getCommit() throws RepositoryException {
		Optional<RevCommit> commit = subModule.getOptionalCommit(revision);
		if (!commit.isPresent()) {
			throw new RepositoryException(
					"Commit " + revision + " does not exist in submodule " + subModule.getLocation());
		}
		return commit.get();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof GitSubModuleCommitReference)) {
			return false;
		}
		GitSubModuleCommitReference otherReference = (GitSubModuleCommitReference) other;
		return subModule.equals(otherReference.subModule) && revision.equals(otherReference.revision);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(subModule, revision);
	}
}
