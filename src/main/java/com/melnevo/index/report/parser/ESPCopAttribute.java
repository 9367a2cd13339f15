package com.melnevo.index.report.parser;

/** The attributes of an SPCop (SharePoint code analysis) XML report that are read. */
public enum ESPCopAttribute {

	/** The name of a visitor group or notification. */
	Name,

	/** The id of the check of a notification. */
	CheckID,

	/** The severity of a notification. */
	Severity
}
