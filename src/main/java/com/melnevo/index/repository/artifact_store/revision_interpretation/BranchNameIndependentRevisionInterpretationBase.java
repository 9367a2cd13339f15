/*
 * Adapts revision interpretation for implementations that need no branch: the final
 * interpretRevision drops the branch argument, null or not, and delegates to a subclass hook that
 * sees only the revision.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base for interpretations that ignore the branch of the artifact. See
 * {@link ConnectorIndependentRevisionInterpretation}.
 */
@VisibleForTesting
public abstract non-sealed class BranchNameIndependentRevisionInterpretationBase
		implements IRevisionInterpretation {

	@Override
	public final Optional<CommitDescriptor> interpretRevision(String revision, @Nullable String branchName)
			throws RepositoryException {
		return interpretRevisionBranchNameIndependent(revision);
	}

	// Receives only the revision, so a subclass has no way to tell which branch the artifact was
	// uploaded from.
	protected abstract Optional<CommitDescriptor> interpretRevisionBranchNameIndependent(String revision)
			throws RepositoryException;

}
