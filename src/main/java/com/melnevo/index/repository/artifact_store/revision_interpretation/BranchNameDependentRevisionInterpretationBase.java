/*
 * Guards revision interpretation behind a branch check: the final interpretRevision logs at debug
 * level and returns an empty result when no branch is given, and otherwise hands the revision and
 * branch to the subclass hook, so subclasses only ever receive a non-null branch.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Base for interpretations that need the branch of the artifact. Revisions without a branch are not interpreted. See
 * {@link GitRevisionInterpretation}.
 */
/* package */ abstract non-sealed class BranchNameDependentRevisionInterpretationBase
		implements IRevisionInterpretation {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public final Optional<CommitDescriptor> interpretRevision(String revision, @Nullable String branchName)
			throws RepositoryException {
		// Because interpretRevision is final, subclasses cannot bypass this check, and a missing
		// branch counts as "not interpretable" rather than as an error.
		if (branchName == null) {
			LOGGER.debug("Unable to interpret revision {} since it was not associated with a branch", revision);
			return Optional.empty();
		}
		return interpretRevisionWithBranchName(revision, branchName);
	}

	protected abstract Optional<CommitDescriptor> interpretRevisionWithBranchName(String revision,
			@NonNull String branchName)
			throws RepositoryException;
}
