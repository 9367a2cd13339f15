package com.melnevo.ide.commons.findings;

/**
 * The assessment of a {@link Finding} as shown by the plug-in.
 */
public enum EAssessment {

	/** A severe finding. */
	RED,

	/** A finding that should be looked at. */
	YELLOW
}
