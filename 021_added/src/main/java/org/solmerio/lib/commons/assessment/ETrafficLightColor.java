package org.solmerio.lib.commons.assessment;

/** The colors of a traffic light assessment. */
public enum ETrafficLightColor {

	/** Bad. */
	RED,

	/** Questionable. */
	YELLOW,

	/** Good. */
	GREEN,

	/** No assessment possible. */
	UNKNOWN
}
