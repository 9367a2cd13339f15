package org.solmerio.lib.commons.assessment;

import java.io.Serializable;
import java.util.Arrays;

/** A traffic light assessment: for each {@link ETrafficLightColor} the number of entities assessed with it. */
public final class Assessment implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The frequency of each color, indexed by the ordinal of the color. */
	private final int[] frequencies = new int[ETrafficLightColor.values().length];

	/** Creates an assessment holding a single entity assessed with the given color. */
	public Assessment(ETrafficLightColor color) {
		frequencies[color.ordinal()] = 1;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Assessment that && Arrays.equals(frequencies, that.frequencies);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(frequencies);
	}

	/** Returns the frequencies of the colors, e.g. "[RED: 0, YELLOW: 0, GREEN: 1, UNKNOWN: 0]". */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("[");
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (color.ordinal() > 0) {
				result.append(", ");
			}
			result.append(color).append(": ").append(frequencies[color.ordinal()]);
		}
		return result.append("]").toString();
	}
}
