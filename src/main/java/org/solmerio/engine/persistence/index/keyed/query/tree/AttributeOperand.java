package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An operand that represents an object's attribute. It is converted to actual values on
 * demand through an attribute accessor.
 */
public class AttributeOperand implements IAttributeOperand {

	/** The name of the attribute. */
	private final String attribute;

	/** Create new attribute operand. */
	public AttributeOperand(String attribute) {
		this.attribute = attribute;
	}

	/**
	 * Get a function typed as it's clients assume it to be returning the attribute's value
	 * at runtime.
	 */
	@Override
	public <T> Function<T, Object> getValueAccessor(ICompilationContext<T> context) throws QueryCompilationException {
		// It would make more sense to have ICompilationContext work on an interface
		// IEntry instead of generic T. Then the attribute accessors would be fields
		// of that interface and no method calls would be required at runtime.
		Function<T, String> accessor = getSafeAttributeAccessor(context, attribute);
		// The safe accessor runs before the converter, so a missing NUMBER attribute reaches
		// Long.parseLong as "0" and becomes 0L instead of failing on null.
		Function<String, Object> converter = getConverterFromStringToObject(getType(context));
		return object -> converter.apply(accessor.apply(object));
	}

	@Override
	public <T> Predicate<T> getValueEqualsIgnoreCasePredicate(ICompilationContext<T> context, Object comparisonValue,
			boolean lenient) throws QueryCompilationException {
		// The comparison value is passed as text, so NUMBER and DATE attributes are also matched
		// as strings. A null comparison value throws here.
		return context.getAttributeEqualsIgnoreCasePredicate(attribute, comparisonValue.toString(), lenient);
	}

	/** Get a function that converts a string to an object of the given type. */
	private static Function<String, Object> getConverterFromStringToObject(EKeyedObjectType type)
			throws QueryCompilationException {
		switch (type) {
		case NUMBER:
			return Long::parseLong;
		case STRING:
		case DATE:
			return object -> object;
		case STRING_LIST:
			// Splits on commas, e.g. "a,b" becomes a list of "a" and "b".
			return object -> StringUtils.splitToList(object, ",");
		case NUMBER_LIST:
			return object -> CollectionUtils.map(StringUtils.splitToList(object, ","), Long::parseLong);
		default:
			throw new QueryCompilationException("Unknown type: " + type, type.name());
		}
	}

	@Override
	public <T> EKeyedObjectType getType(ICompilationContext<T> context) throws QueryCompilationException {
		return context.getAttributeType(attribute);
	}

	/**
	 * Make sure the value evaluated by attributes are "safe". This mainly means they
	 * don't return null, but some default type specific value.
	 */
	private <T> Function<T, String> getSafeAttributeAccessor(ICompilationContext<T> context, String attribute)
			throws QueryCompilationException {
		Function<T, String> attributeAccessor = context.getAttributeAccessor(attribute);
		EKeyedObjectType type = getType(context);
		switch (type) {
		case NUMBER:
			// Maps null to "0" so the NUMBER converter can always parse the result.
			return attributeAccessor.andThen(value -> StringUtils.defaultIfNull(value, "0"));
		case STRING:
		case DATE:
		case STRING_LIST:
		case NUMBER_LIST:
			// These types get the empty string for null, so the identity and split converters
			// never receive null.
			return attributeAccessor.andThen(StringUtils::emptyIfNull);
		default:
			throw new QueryCompilationException("Unknown type: " + type, type.name());
		}
	}

	@Override
	public String toString() {
		return attribute;
	}
}
