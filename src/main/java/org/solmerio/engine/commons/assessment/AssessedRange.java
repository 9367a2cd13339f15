package org.solmerio.engine.commons.assessment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * A range of values (lower bound exclusive, upper bound inclusive) that is assessed with a color, e.g. method
 * lengths from 30 to 75 as yellow.
 */
public class AssessedRange implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The lower bound (exclusive). */
	private final double lower;

	/** The upper bound (inclusive). */
	private final double upper;

	/** The color of values in the range. */
	private final ETrafficLightColor color;

	/** Constructor. */
	public AssessedRange(double lower, double upper, ETrafficLightColor color) {
		this.lower = lower;
		this.upper = upper;
		this.color = color;
	}

	/** Returns whether the value lies in the range. */
	public boolean contains(double value) {
		return lower < value && value <= upper;
	}

	/** Returns the assessment of the value by the first range containing it, or the default color. */
	public static Assessment determineAssessment(double value, Collection<AssessedRange> ranges,
			ETrafficLightColor defaultColor) {
		for (AssessedRange range : ranges) {
			if (range.contains(value)) {
				return new Assessment(range.color);
			}
		}
		return new Assessment(defaultColor);
	}

	/** Checks that each range has its lower bound below its upper bound and that no two ranges overlap. */
	public static void checkRanges(Collection<AssessedRange> ranges) throws SolmeRioException {
		List<AssessedRange> sorted = new ArrayList<>(ranges);
		sorted.sort(Comparator.comparingDouble(range -> range.lower));
		for (int i = 0; i < sorted.size(); i++) {
			AssessedRange range = sorted.get(i);
			if (range.lower >= range.upper) {
				throw new SolmeRioException("Empty assessed range " + range);
			}
			if (i > 0 && sorted.get(i - 1).upper > range.lower) {
				throw new SolmeRioException("Assessed ranges " + sorted.get(i - 1) + " and " + range + " overlap");
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "(" + lower + ", " + upper + "]: " + color;
	}
}
