package org.solmerio.engine.index.analysis.comments;

/** The categories comments are classified into. */
public enum ECommentCategory {

	/** A copyright or license comment before the code. */
	COPYRIGHT,

	/** Another comment before the code (e.g. describing the file). */
	HEADER,

	/** A comment documenting a type, method or attribute. */
	INTERFACE,

	/** A comment separating sections of the code (e.g. a line of dashes). */
	SECTION,

	/** A comment with a task tag (e.g. TODO). */
	TASK,

	/** Code that was commented out. */
	COMMENTED_OUT_CODE,

	/** Any other comment within the code. */
	INLINE;
}
