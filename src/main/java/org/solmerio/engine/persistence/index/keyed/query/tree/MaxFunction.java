package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.List;

/** Query function that determines the maximum value of a numeric list attribute. */
public class MaxFunction extends NumericAggregationFunctionBase<Long> {

	public MaxFunction(IAttributeOperand attribute) {
		super("max", attribute);
	}

	@Override
	protected Long aggregateList(List<Long> longList) {
		// For an empty list this yields null, which compares as the string "null".
		return longList.stream().max(Long::compareTo).orElse(null);
	}
}
