package org.solmerio.engine.index.core.trigger;

/**
 * Cost of the trigger execution. Is distinguished coarsely by performance
 * factors.
 */
public enum ETriggerCost {

	/** Cheap trigger. */
	CHEAP(1),

	/** Normal-sized trigger. This is the default cost. */
	NORMAL(5), EXPENSIVE(15);

	/** Associated cost value. */
	private int cost;

	/** Constructor. */
	private ETriggerCost(int cost) {
		// These weights are what getExpectedOverallCost compares; EXPENSIVE counts as three NORMAL
		// triggers.
		this.cost = cost;
	}

	/** Returns the trigger cost value. */
	public int getCost() {
		return cost;
	}

}
