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
	UNKNOWN("#9F9F9F"),

	/** Between questionable and bad (used for test gap assessments). */
	ORANGE("#FE7D37"),

	/** Not assessed further because it existed before the baseline (e.g. code not reviewed since then). */
	BASELINE("#3A87AD");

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

	/**
	 * Returns the more severe of this and the other color (RED over ORANGE over YELLOW over GREEN
	 * over UNKNOWN), so that combining ratings with UNKNOWN keeps the known rating.
	 */
	public ETrafficLightColor getDominantColor(ETrafficLightColor other) {
		if (getSeverity(other) > getSeverity(this)) {
			return other;
		}
		return this;
	}

	/** Returns the severity of the color, higher is worse; UNKNOWN has the lowest. */
	private static int getSeverity(ETrafficLightColor color) {
		switch (color) {
		case RED:
			return 4;
		case ORANGE:
			return 3;
		case YELLOW:
			return 2;
		case GREEN:
			return 1;
		default:
			return 0;
		}
	}
}
