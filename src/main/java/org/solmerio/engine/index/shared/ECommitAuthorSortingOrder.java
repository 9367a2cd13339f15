package org.solmerio.engine.index.shared;

/** The orders in which the authors of commits can be sorted. */
public enum ECommitAuthorSortingOrder {

	/** By the time of the authors' commits. */
	TIME,

	/** By the number of commits of each author. */
	NUMBER_OF_COMMITS,

	/** By the authors' names. */
	ALPHABETICALLY
}
