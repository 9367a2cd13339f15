package org.solmerio.lib.commons.assessment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A traffic light assessment: for each {@link ETrafficLightColor} the number of entities assessed with it. */
public final class Assessment implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The frequency of each color, indexed by the ordinal of the color (serialized, as services answer metrics). */
	@JsonProperty("frequencies")
	private final int[] frequencies = new int[ETrafficLightColor.values().length];

	/** Creates an empty assessment, i.e. one holding no entities. */
	public Assessment() {
		// all frequencies are 0
	}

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

	/** Adds the entities of the given assessment to this one. */
	public void add(Assessment other) {
		for (int i = 0; i < frequencies.length; i++) {
			frequencies[i] += other.frequencies[i];
		}
	}

	/** Adds one entity assessed with the given color. */
	public void add(ETrafficLightColor color) {
		add(color, 1);
	}

	/** Adds the given number of entities assessed with the given color. */
	public void add(ETrafficLightColor color, int count) {
		frequencies[color.ordinal()] += count;
	}

	/** Returns the number of entities assessed with the given color. */
	public int getColorFrequency(ETrafficLightColor color) {
		return frequencies[color.ordinal()];
	}

	/** Returns the total number of entities of this assessment. */
	public int getSize() {
		return Arrays.stream(frequencies).sum();
	}

	/**
	 * Returns the color most entities are assessed with; on a tie, the first of the tied colors in the order of
	 * {@link ETrafficLightColor}. An empty assessment gives {@link ETrafficLightColor#UNKNOWN}.
	 */
	public ETrafficLightColor getDominantColor() {
		ETrafficLightColor dominant = ETrafficLightColor.UNKNOWN;
		int maximum = 0;
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (frequencies[color.ordinal()] > maximum) {
				maximum = frequencies[color.ordinal()];
				dominant = color;
			}
		}
		return dominant;
	}

	/**
	 * Returns the frequencies of the colors that occur, for display, e.g. "[RED: 2, GREEN: 5]"; an empty assessment
	 * gives "[]".
	 */
	public String toFormattedColors() {
		StringBuilder result = new StringBuilder("[");
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (frequencies[color.ordinal()] == 0) {
				continue;
			}
			if (result.length() > 1) {
				result.append(", ");
			}
			result.append(color).append(": ").append(frequencies[color.ordinal()]);
		}
		return result.append("]").toString();
	}

	/** Returns the color most entities are assessed with (see {@link #getDominantColor()}). */
	public ETrafficLightColor getMostFrequentColor() {
		return getDominantColor();
	}

	/** Returns a new assessment holding the entities of all given assessments (null entries are skipped). */
	public static Assessment aggregate(List<Assessment> assessments) {
		Assessment result = new Assessment();
		for (Assessment assessment : assessments) {
			if (assessment != null) {
				result.add(assessment);
			}
		}
		return result;
	}
}
