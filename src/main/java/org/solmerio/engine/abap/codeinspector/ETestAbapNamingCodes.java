package org.solmerio.engine.abap.codeinspector;

/**
 * Message codes of the Code Inspector's naming convention tests, each with the
 * text that names what the violated convention is about.
 */
public enum ETestAbapNamingCodes {

	/** The naming analysis was cancelled because of a syntax error. */
	SYNERR("[ERROR]");

	/** The text describing the code. */
	public final String text;

	/** Constructor. */
	ETestAbapNamingCodes(String text) {
		this.text = text;
	}
}
