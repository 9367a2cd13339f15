package org.solmerio.engine.index.shared;

import java.util.Arrays;
import java.util.function.Predicate;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Enum for the different categories for commits. */
@ExportToJavaScript
public enum ECommitType {

	/** Regular commit of changes to the code base. */
	CODE_COMMIT("Code Commit",
			matchesAny("external analysis", "Finding blacklist uploads", "architecture upload",
					"Review commits").negate()),

	/** Commit of an architecture upload. */
	ARCHITECTURE_UPLOAD("Architecture Changes", matchesAny("architecture upload")),

	/** Commit of a code review. */
	REVIEW_UPLOAD("Code Review", matchesAny("Review commits")),

	/** Commit of an externally generated set of findings file. */
	EXTERNAL_UPLOAD("External Upload", matchesAny("external analysis")),

	/** Commit of an externally generated clear finding blacklist file. */
	BLACKLIST_COMMIT("Finding Exclusion", matchesAny("Finding blacklist uploads"));

	/** Nice to read name of the commit type. */
	public final String readableName;

	/** Predicate used to determine whether a {@link RepositoryLogEntry} is of this {@link ECommitType}. */
	public final Predicate<RepositoryLogEntry> repositoryLogEntryTest;

	/** Constructor. */
	private ECommitType(String readableName, Predicate<RepositoryLogEntry> repositoryLogEntryTest) {
		// CODE_COMMIT is the negation of the other four identifiers, so an identifier added to
		// another constant must also be added there, or entries would match two types.
		this.readableName = readableName;
		this.repositoryLogEntryTest = repositoryLogEntryTest;
	}

	/**
	 * Predicate that matches if the repository identifier of the {@link RepositoryLogEntry} is any of the given
	 * identifiers.
	 */
	private static Predicate<RepositoryLogEntry> matchesAny(String... repositoryIdentifier) {
		// The list is rebuilt on each test; matching is exact and case-sensitive, so an entry
		// whose identifier differs only in case or spacing falls through to CODE_COMMIT. A null
		// identifier matches none of these types and so also counts as CODE_COMMIT.
		return identifier -> Arrays.asList(repositoryIdentifier).contains(identifier.getRepositoryIdentifier());
	}

}
