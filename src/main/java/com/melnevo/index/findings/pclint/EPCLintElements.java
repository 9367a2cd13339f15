package com.melnevo.index.findings.pclint;

/** Elements used in PClint reports */
/* package */ enum EPCLintElements {
	doc, // document element. may be there twice (bug in PClint?)

	// some info element in the report
	message, // empty. Contains the info
	line, // line of the info
	file, // filename of the info
	type, // empty
	/**
	 * Text of this element becomes the finding's rule ID.
	 */
	code, // code of the info (e.g. 818, 528, 1717, ...)
	desc // info message
}
