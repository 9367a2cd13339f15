package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An operand that represents an object's attribute. It is converted to actual values on
 * demand through an attribute accessor.
 */
public interface IAttributeOperand {

	/** Get the object's type (represents via enum). */
	<T> EKeyedObjectType getType(ICompilationContext<T> context) throws QueryCompilationException;

	/**
	 * Get a function typed as it's clients assume it to be returning the attribute's value
	 * at runtime.
	 */
	<T> Function<T, Object> getValueAccessor(ICompilationContext<T> context) throws QueryCompilationException;

	/**
	 * Compares to values as strings ignoring the lower or upper cases of the characters.
	 */
	<T> Predicate<T> getValueEqualsIgnoreCasePredicate(ICompilationContext<T> context, Object value, boolean lenient)
			throws QueryCompilationException;

	/**
	 * @return predicate for string attribute types, does not do any access checking on
	 *         value.
	 */
	static Predicate<String> stringComparer(String comparisonValue, boolean lenient) {
		// Fails fast, because a null comparison value would otherwise cause a null dereference
		// later.
		CCSMAssert.isNotNull(comparisonValue, () -> String.format("Expected \"%s\" to be not null", "comparisonValue"));
		// Lenient mode matches when the attribute value occurs anywhere in the comparison value,
		// ignoring case. For example, comparison "FooBar" matches the value "oba". An empty value
		// matches only an empty comparison value.
		return lenient ? value -> {
			if (StringUtils.isEmpty(value)) {
				return StringUtils.isEmpty(comparisonValue);
			}
			return StringUtils.containsIgnoreCase(comparisonValue, value);
		} : comparisonValue::equalsIgnoreCase;
	}

}
