package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.List;

/** Query function that determines the minimum value of a numeric list attribute. */
public class MinFunction extends NumericAggregationFunctionBase<Long> {

	public MinFunction(IAttributeOperand attribute) {
		super("min", attribute);
	}

	@Override
	protected Long aggregateList(List<Long> longList) {
		// For an empty list this yields null, which compares as the string "null".
		return longList.stream().min(Long::compareTo).orElse(null);
	}
}
