package com.melnevo.index.findings;

/** The elements of a report in the CheckStyle XML format that are read. */
public enum ECheckstyleReportElements {

	/** A checked file. */
	file,

	/** A finding in a file. */
	error
}
