package org.solmerio.engine.sourcecode.coverage;

/** Types of coverage probes. */
public enum EProbeType {

	/** Function call. */
	FUNCTION,

	/** Return. */
	RETURN,

	/** If condition. */
	IF,

	/** For staement. */
	FOR,

	/** Modified Condition Decision Coverage. */
	MCDC,

	/** Multiple conditions. */
	MULTI_CONDITION

}
