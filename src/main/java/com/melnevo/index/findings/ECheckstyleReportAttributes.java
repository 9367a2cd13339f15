package com.melnevo.index.findings;

/** The attributes of a report in the CheckStyle XML format that are read. */
public enum ECheckstyleReportAttributes {

	/** The path of a file. */
	name,

	/** The message of a finding. */
	message,

	/** The line of a finding. */
	line
}
