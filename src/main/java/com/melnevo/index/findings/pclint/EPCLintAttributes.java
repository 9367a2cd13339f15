package com.melnevo.index.findings.pclint;

/** Attributes used in PClint reports */
/* package */ enum EPCLintAttributes {
	/**
	 * The enum has no constants; it exists only as the attribute type argument for the XML reader.
	 */
	;
}
