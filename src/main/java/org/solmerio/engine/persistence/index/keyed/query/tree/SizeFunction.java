/*
 * Counts the elements of a list attribute, reusing the numeric aggregation base but also accepting
 * string lists.
 */
package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;

/** Query function that determines the size of a list attribute. */
public class SizeFunction extends NumericAggregationFunctionBase<Object> {

	public SizeFunction(IAttributeOperand attribute) {
		super("size", attribute);
	}

	@Override
	protected EnumSet<EKeyedObjectType> getAllowedInputTypes() {
		// STRING_LIST is accepted because counting does not depend on the element type.
		return EnumSet.of(EKeyedObjectType.NUMBER_LIST, EKeyedObjectType.STRING_LIST);
	}

	@Override
	protected Long aggregateList(List<Object> longList) {
		// A list of three entries yields 3.
		return (long) longList.size();
	}
}
