package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** Base class that performs numerical aggregation on a list-valued attribute. */
public abstract class NumericAggregationFunctionBase<I> implements IAttributeOperand {

	private final IAttributeOperand attribute;
	private final String functionName;

	/**
	 * @param functionName the name of the aggregation function (e.g. &quot;max&quot;).
	 * @param attribute the inner attribute, must be lists of type I.
	 */
	protected NumericAggregationFunctionBase(String functionName, IAttributeOperand attribute) {
		this.functionName = functionName;
		this.attribute = attribute;
	}

	/** Returns the possible attribute types that are allowed as inputs for this function. */
	protected EnumSet<EKeyedObjectType> getAllowedInputTypes() {
		return EnumSet.of(EKeyedObjectType.NUMBER_LIST);
	}

	@Override
	public <T> EKeyedObjectType getType(ICompilationContext<T> compilationContext) throws QueryCompilationException {
		return EKeyedObjectType.NUMBER;
	}

	@Override
	public <T> Function<T, Object> getValueAccessor(ICompilationContext<T> compilationContext)
			throws QueryCompilationException {
		EKeyedObjectType type = attribute.getType(compilationContext);
		// Input types are checked at compile time, so a mistyped query fails before any object is
		// evaluated.
		if (!getAllowedInputTypes().contains(type)) {
			throw new QueryCompilationException(
					functionName + " can only be performed on " + getAllowedInputTypes()
							.toString() + ", but got: " + type,
					functionName);
		}

		Function<T, Object> accessor = attribute.getValueAccessor(compilationContext);
		// The cast is unchecked. It relies on the type check above, which guarantees that the
		// inner accessor produces a list of I.
		return t -> aggregateList((List<I>) accessor.apply(t));
	}

	@Override
	public <T> Predicate<T> getValueEqualsIgnoreCasePredicate(ICompilationContext<T> compilationContext,
			Object comparisonValue, boolean lenient) throws QueryCompilationException {
		// Both sides are turned into strings before comparing, so a null aggregate becomes "null"
		// and a Long 5 equals the literal "5".
		return getValueAccessor(compilationContext).andThen(String::valueOf)
				.andThen(IAttributeOperand.stringComparer(String.valueOf(comparisonValue), lenient)::test)::apply;
	}

	/** Performs the actual aggregation. */
	protected abstract Long aggregateList(List<I> longList);

	@Override
	public String toString() {
		return functionName + "(" + attribute.toString() + ")";
	}
}
