package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Project identifier. */
@IndexValueClass
public interface IProjectId extends Comparable<IProjectId> {

	/** Returns {@code true} if the project is an internal SolmeRio project. */
	boolean isInternal();

	/**
	 * Converts a {@link String} to an instance of the correct implementation of {@link IProjectId}.
	 */
	@JsonCreator
	static @Nullable IProjectId getInstance(String projectId) {
		// Lets Jackson turn a plain JSON string into the matching implementation. The result may
		// be null.
		return ProjectIdBase.convert(projectId);
	}
}
