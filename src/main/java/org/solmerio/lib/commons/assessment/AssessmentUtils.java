package org.solmerio.lib.commons.assessment;

import java.awt.Color;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for traffic light assessments. */
public final class AssessmentUtils {

	/** Not instantiable. */
	private AssessmentUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the color used to display the given traffic light color. */
	public static Color getColor(ETrafficLightColor color) {
		switch (color) {
		case RED:
			return Color.RED;
		case ORANGE:
			return Color.ORANGE;
		case YELLOW:
			return Color.YELLOW;
		case GREEN:
			return Color.GREEN;
		default:
			return Color.GRAY;
		}
	}
}
