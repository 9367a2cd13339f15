package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/**
 * Equals operation. Works for numbers, dates, strings and string lists. For lists, "="
 * operates as a contains.
 */
public class EqualsQuery extends BasicQueryBase {

	/**
	 * If the query should be case insensitive and also partially match the string
	 * attribute value.
	 */
	private final boolean lenient;

	/** Create new equals operation. */
	public EqualsQuery(IAttributeOperand attribute, StaticOperand value) {
		this(attribute, value, false);
	}

	/**
	 * Creates a case insensitive equals operation. The query might also succeed if the
	 * attribute value is just a part of the given value. Only usable with string based
	 * fields.
	 */
	public EqualsQuery(IAttributeOperand attribute, StaticOperand value, boolean lenient) {
		super(attribute, value);
		this.lenient = lenient;
	}


	@Override
	protected String getReadableOperator() {
		return "=";
	}

	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		EKeyedObjectType type = attribute.getType(context);
		Object rightSideValue = value.convertTo(type);
		switch (type) {
		case DATE:
		case NUMBER:
		case STRING:
			// Scalar types bypass getComparator and the null check in BasicQueryBase; the
			// context's case-insensitive predicate decides, with lenient passed through.
			return attribute.getValueEqualsIgnoreCasePredicate(context, rightSideValue, lenient);
		case STRING_LIST:
			BiPredicate<Object, Object> comparator = getComparator(type);
			Function<T, Object> valueAccessor = attribute.getValueAccessor(context);
			// For lists, "=" means "some element matches". The converted static value is reused
			// for every object.
			return object -> comparator.test(valueAccessor.apply(object), rightSideValue);
		default:
			throw new QueryCompilationException("Unsupported type for equals comparison: " + type, type.name());
		}

	}

	@Override
	protected BiPredicate<Object, Object> getComparator(EKeyedObjectType type) throws QueryCompilationException {
		switch (type) {
		case STRING_LIST:
			// The unchecked casts expect the list produced by the STRING_LIST accessor on the left
			// and a String from convertTo on the right.
			return (left, right) -> compareList((List<String>) left, (String) right, this.lenient);
		default:
			throw new QueryCompilationException("Unknown type: " + type, type.name());
		}
	}

	/** Check if the list contains an element matching the comparison value. */
	private static boolean compareList(List<String> value, String comparisonValue, boolean lenient) {
		// An empty list never matches.
		return value.stream().anyMatch(IAttributeOperand.stringComparer(comparisonValue, lenient));
	}
}
