package org.solmerio.lib.commons.math;

import java.util.Collection;

/** Strategies for aggregating a collection of numbers into a single value. */
public enum EAggregationStrategy {

	/** The minimum. */
	MIN(MathUtils::min),

	/** The maximum. */
	MAX(MathUtils::max),

	/** The arithmetic mean. */
	MEAN(MathUtils::mean),

	/** The median. */
	MEDIAN(MathUtils::median);

	/** The aggregator implementing the strategy. */
	private final IAggregator aggregator;

	/** Constructor. */
	EAggregationStrategy(IAggregator aggregator) {
		this.aggregator = aggregator;
	}

	/** Returns the aggregator implementing this strategy. */
	public IAggregator getAggregator() {
		return aggregator;
	}

	/** Aggregates a collection of numbers into a single value. */
	@FunctionalInterface
	public interface IAggregator {

		/** Returns the aggregated value of the given numbers. */
		double aggregate(Collection<? extends Number> values);
	}
}
