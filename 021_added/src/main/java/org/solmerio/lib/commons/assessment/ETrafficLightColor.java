package org.solmerio.lib.commons.assessment;

/** The colors of a traffic light assessment. */
public enum ETrafficLightColor {

	/** Bad. */
	RED("#E05D44"),

	/** Questionable. */
	YELLOW("#DFB317"),

	/** Good. */
	GREEN("#44CC11"),

	/** No assessment possible. */
	UNKNOWN("#9F9F9F");

	/** The color as hex value for HTML/CSS, e.g. "#44CC11". */
	private final String hexValue;

	/** Constructor. */
	ETrafficLightColor(String hexValue) {
		this.hexValue = hexValue;
	}

	/** Returns the color as hex value for HTML/CSS, e.g. "#44CC11". */
	public String getHexValue() {
		return hexValue;
	}
}
