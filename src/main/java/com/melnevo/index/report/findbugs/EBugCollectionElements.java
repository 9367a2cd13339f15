package com.melnevo.index.report.findbugs;

/** The elements of a FindBugs/SpotBugs XML report (BugCollection) that are read. */
public enum EBugCollectionElements {

	/** One reported bug. */
	BugInstance,

	/** A class referenced by a bug. */
	Class,

	/** A method referenced by a bug. */
	Method,

	/** A field referenced by a bug. */
	Field,

	/** A source line range referenced by a bug. */
	SourceLine
}
