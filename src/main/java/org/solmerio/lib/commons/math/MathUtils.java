package org.solmerio.lib.commons.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Utility methods for numbers and collections of numbers. */
public class MathUtils {

	/** Utility class. */
	private MathUtils() {
		// no instances
	}

	/** Returns the sum of the given numbers (0 for none). */
	public static double sum(Collection<? extends Number> numbers) {
		double sum = 0;
		for (Number number : numbers) {
			sum += number.doubleValue();
		}
		return sum;
	}

	/** Returns the minimum of the given numbers ({@link Double#POSITIVE_INFINITY} for none). */
	public static double min(Collection<? extends Number> numbers) {
		double min = Double.POSITIVE_INFINITY;
		for (Number number : numbers) {
			min = Math.min(min, number.doubleValue());
		}
		return min;
	}

	/** Returns the maximum of the given numbers ({@link Double#NEGATIVE_INFINITY} for none). */
	public static double max(Collection<? extends Number> numbers) {
		double max = Double.NEGATIVE_INFINITY;
		for (Number number : numbers) {
			max = Math.max(max, number.doubleValue());
		}
		return max;
	}

	/** Returns the arithmetic mean of the given numbers ({@link Double#NaN} for none). */
	public static double mean(Collection<? extends Number> numbers) {
		if (numbers.isEmpty()) {
			return Double.NaN;
		}
		return sum(numbers) / numbers.size();
	}

	/**
	 * Returns the median of the given numbers ({@link Double#NaN} for none). For an even count, this is the mean of
	 * the two middle values.
	 */
	public static double median(Collection<? extends Number> numbers) {
		if (numbers.isEmpty()) {
			return Double.NaN;
		}
		List<Double> sorted = new ArrayList<>();
		for (Number number : numbers) {
			sorted.add(number.doubleValue());
		}
		sorted.sort(null);
		int middle = sorted.size() / 2;
		if (sorted.size() % 2 == 1) {
			return sorted.get(middle);
		}
		return (sorted.get(middle - 1) + sorted.get(middle)) / 2;
	}

	/** Returns the value limited to the range [min, max] (min wins if max is below min). */
	public static int constrainValue(int value, int min, int max) {
		return Math.max(min, Math.min(value, max));
	}

	/** Returns the value limited to the range [min, max] (min wins if max is below min). */
	public static double constrainValue(double value, double min, double max) {
		return Math.max(min, Math.min(value, max));
	}
}
