package org.solmerio.engine.commons.architecture;

/** Which findings the assessment of an architecture creates. */
public enum EFindingCreationType {

	/** No findings. */
	NONE("None"),

	/** Findings for policy violations and for orphans (code not mapped to any component). */
	VIOLATIONS_ORPHANS("Violations and orphans");

	/** The name shown to the user. */
	private final String readableName;

	/** Constructor. */
	EFindingCreationType(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the name shown to the user. */
	public String getReadableName() {
		return readableName;
	}
}
