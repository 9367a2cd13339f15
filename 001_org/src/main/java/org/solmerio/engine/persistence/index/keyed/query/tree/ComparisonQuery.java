/*
 * Compiles one <, <=, > or >= test of an attribute against a fixed value into a predicate over
 * objects. The attribute type reported by the context picks how values compare: as longs, as
 * strings, or as ISO date strings.
 */
package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** Parses the comparison queries ">", "<", ">=", and "<=". */
public class ComparisonQuery extends BasicQueryBase {

	/** Stores whether to use a > or < condition. */
	private final boolean greater;

	/** Stores whether to check for equality as well. */
	private final boolean includeEquals;

	/** Constructor */
	public ComparisonQuery(String attribute, String value, boolean includeEquals, boolean greater) {
		super(attribute, value);
		this.greater = greater;
		this.includeEquals = includeEquals;
	}

	@Override
	protected String getReadableOperator() {
		// Example: greater=true with includeEquals=true yields ">=".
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
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		Function<T, String> valueAccessor = getSafeAttributeAccessor(context, attribute, null);

		EKeyedObjectType type = context.getAttributeType(attribute);
		switch (type) {
		case NUMBER:
			// Parsed once at compile time; a stored number that is missing reads as "0" through
			// the accessor.
			Long longValue = parseNumber(value);
			return object -> compare(Long.parseLong(valueAccessor.apply(object)), longValue);
		case STRING:
			// String.compareTo is case sensitive, unlike the equalsIgnoreCase match in
			// EqualsQuery.
			return object -> compare(valueAccessor.apply(object), value);
		case DATE:
			String normalizedDate = normalizeDate(value);
			// ISO yyyy-MM-dd strings sort lexically in date order, so string comparison orders
			// dates correctly.
			return object -> compare(valueAccessor.apply(object), normalizedDate);
		default:
			throw new QueryCompilationException("Unknown type: " + type, type.name());
		}
	}

	/** Helper method to compare two objects. */
	private <T extends Comparable<T>> boolean compare(T left, T right) {
		int result = left.compareTo(right);
		// Example: greater=true, includeEquals=false, comparing 5 with 5 gives false.
		if (result == 0) {
			return includeEquals;
		}

		if (greater) {
			return result > 0;
		}
		return result < 0;
	}
}
