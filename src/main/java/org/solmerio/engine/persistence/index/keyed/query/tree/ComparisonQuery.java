package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.BiPredicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/**
 * A query operation comparing attributes greater or smaller than a given value.
 */
public class ComparisonQuery extends BasicQueryBase {
	/**
	 * If the query is a greater comparison. Otherwise a smaller comparison is
	 * constructed.
	 */
	private final boolean greater;

	/**
	 * If the query should also succeed if left attribute value equals the given static
	 * one.
	 */
	private final boolean includeEquals;

	/** Create new comparison query. */
	public ComparisonQuery(IAttributeOperand attribute, StaticOperand value, boolean includeEquals, boolean greater) {
		super(attribute, value);
		this.greater = greater;
		this.includeEquals = includeEquals;
	}

	@Override
	protected String getReadableOperator() {
		String operator = "<";
		if (greater) {
			operator = ">";
		}
		if (includeEquals) {
			operator += "=";
		}
		return operator;
	}

	@Override
	protected BiPredicate<Object, Object> getComparator(EKeyedObjectType type) throws QueryCompilationException {
		switch (type) {
		case NUMBER:
			// These casts rely on the NUMBER accessor and convertTo both yielding Long. List types
			// are rejected at compile time instead of failing here.
			return (left, right) -> compare((Long) left, (Long) right);
		case STRING:
		case DATE:
			// DATE values are compared as strings, so the order is chronological only if the
			// stored format sorts that way.
			return (left, right) -> compare((String) left, (String) right);
		default:
			throw new QueryCompilationException("Unknown type: " + type, type.name());
		}
	}

	/** Compare the given values and return true or false as defined by our configuration. */
	private <T extends Comparable<T>> boolean compare(T left, T right) {
		int result = left.compareTo(right);
		// Example: for ">=", compare(5, 5) is true and compare(4, 5) is false; for "<", compare(4,
		// 5) is true.
		if (result == 0) {
			return includeEquals;
		}

		if (greater) {
			return result > 0;
		}
		return result < 0;
	}
}
