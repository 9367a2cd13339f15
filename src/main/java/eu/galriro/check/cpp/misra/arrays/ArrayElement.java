package eu.galriro.check.cpp.misra.arrays;

/** An element of an array in its initializer: how often and whether by designator it is initialized. */
public class ArrayElement {

	/** The number of initializations. */
	private int initializations;

	/** Whether an initialization was designated ({@code [i] = ...}). */
	private boolean designated;

	/** Records an initialization of the element. */
	public void increase(boolean byDesignator) {
		initializations++;
		designated |= byDesignator;
	}

	/** Returns whether the element is initialized by a designator. */
	public boolean isDesignated() {
		return designated;
	}

	/** Returns whether the element is initialized more than once. */
	public boolean isMultiplyInitialized() {
		return initializations > 1;
	}
}
