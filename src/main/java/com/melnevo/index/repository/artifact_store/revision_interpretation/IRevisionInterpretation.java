package com.melnevo.index.repository.artifact_store.revision_interpretation;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Interprets the revision of an artifact as a Melnevo commit.
 */
public sealed interface IRevisionInterpretation
		extends AutoCloseable
		permits BranchNameDependentRevisionInterpretationBase, BranchNameIndependentRevisionInterpretationBase,
		CommitCachingDecorator {

	/**
	 * Interprets an {@code revision} as a commit in Melnevo.
	 *
	 * @param branchName Branch from which the artifact was uploaded. Can be {@code null}.
	 */
	Optional<CommitDescriptor> interpretRevision(String revision, @Nullable String branchName)
			throws RepositoryException;

	/**
	 * Determines whether this interpretation may need to be rescheduled.
	 */
	default boolean mayRequireReschedule() {
		// Most interpretations give a final answer, so retrying would not change the result.
		return false;
	}

	/**
	 * Overridden without throws so callers using try-with-resources need not handle checked
	 * exceptions.
	 */
	@Override
	default void close() {
		// by default, do nothing
	}
}
