package com.melnevo.index.report.parser;

/** The elements of an SPCop (SharePoint code analysis) XML report that are read. */
public enum ESPCopElement {

	/** A group of notifications of one visitor (analysis). */
	VisitorGroup,

	/** One notification (finding). */
	Notification,

	/** The location of the file in the SharePoint hive. */
	HiveLocation,

	/** The location of the file relative to the solution package (WSP). */
	WSPRelativeLocation,

	/** The message of a notification. */
	Message,

	/** The line of a notification. */
	LineNumber
}
