package org.solmerio.engine.core.driver.specification;

/** The allowed number of occurrences of a parameter. */
public class Multiplicity {

	/** Value of the upper bound that means unbounded. */
	public static final int UNBOUNDED = -1;

	/** The minimal number of occurrences. */
	private final int lower;

	/** The maximal number of occurrences, or {@link #UNBOUNDED}. */
	private final int upper;

	/** Constructor. */
	public Multiplicity(int lower, int upper) {
		this.lower = lower;
		this.upper = upper;
	}

	/** Returns the minimal number of occurrences. */
	public int getLower() {
		return lower;
	}

	/** Returns the maximal number of occurrences, or {@link #UNBOUNDED}. */
	public int getUpper() {
		return upper;
	}

	/** Returns whether the given number of occurrences is within the bounds. */
	public boolean isAllowed(int occurrences) {
		return occurrences >= lower && (upper == UNBOUNDED || occurrences <= upper);
	}

	/** Returns e.g. {@code [1..*]}. */
	@Override
	public String toString() {
		String upperText = "*";
		if (upper != UNBOUNDED) {
			upperText = String.valueOf(upper);
		}
		return "[" + lower + ".." + upperText + "]";
	}
}
