package org.solmerio.engine.commons.architecture;

/** Which findings the assessment of an architecture creates. */
public enum EFindingCreationType {

	/** No findings. */
	NONE,

	/** Findings for policy violations and for orphans (code not mapped to any component). */
	VIOLATIONS_ORPHANS;
}
