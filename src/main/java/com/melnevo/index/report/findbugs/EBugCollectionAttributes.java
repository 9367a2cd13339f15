package com.melnevo.index.report.findbugs;

/** The attributes of a FindBugs/SpotBugs XML report (BugCollection) that are read. */
public enum EBugCollectionAttributes {

	/** The bug pattern type of a bug instance, e.g. NP_NULL_ON_SOME_PATH. */
	type,

	/** The role of a class, method, field or source line within a bug; empty for the primary one. */
	role,

	/** The fully qualified name of a class. */
	classname,

	/** The name of a method or field. */
	name,

	/** The source file path of a source line. */
	sourcepath,

	/** The first line of a source line range. */
	start,

	/** The last line of a source line range. */
	end
}
