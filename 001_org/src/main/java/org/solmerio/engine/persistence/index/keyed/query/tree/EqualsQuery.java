/*
 * Compiles an equality test of one attribute against a fixed value into a predicate. The
 * comparison depends on the attribute type: numeric, case-insensitive string, or normalized ISO
 * date.
 */
package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** Parses the query "attribute=value" */
public class EqualsQuery extends BasicQueryBase {

	/** Constructor */
	public EqualsQuery(String attribute, String value) {
		super(attribute, value);
	}

	@Override
	protected String getReadableOperator() {
		return "=";
	}

	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		// Unlike the comparison and like queries, this passes the value on to the context as the
		// comparison value.
		Function<T, String> valueAccessor = getSafeAttributeAccessor(context, attribute, value);

		EKeyedObjectType type = context.getAttributeType(attribute);
		switch (type) {
		case NUMBER:
			long longValue = parseNumber(value);
			return object -> longValue == Long.parseLong(valueAccessor.apply(object));
		case STRING:
			// A missing attribute reads as an empty string, so it never equals a non-empty value.
			return object -> value.equalsIgnoreCase(valueAccessor.apply(object));
		case DATE:
			String normalizedDate = normalizeDate(value);
			return object -> normalizedDate.equals(valueAccessor.apply(object));
		default:
			throw new QueryCompilationException("Unknown type: " + type, type.name());
		}
	}
}
