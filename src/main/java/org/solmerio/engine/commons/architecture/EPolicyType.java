package org.solmerio.engine.commons.architecture;

/** The kind of a dependency policy between two components of an architecture. */
public enum EPolicyType {

	/** Dependencies from the source to the target component are allowed. */
	ALLOW,

	/** Dependencies from the source to the target component are forbidden. */
	DENY;
}
