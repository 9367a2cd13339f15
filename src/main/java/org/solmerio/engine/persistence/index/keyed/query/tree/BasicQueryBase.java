package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/**
 * Base class for all query operations that use a binary comparison for their semantics
 * (e.g. "=" or "!=").
 */
public abstract class BasicQueryBase implements IQuery {

	/** The accessed attribute. */
	protected final IAttributeOperand attribute;

	/** The constant value that's compared to the object's attribute. */
	protected final StaticOperand value;

	/** Create new query. */
	protected BasicQueryBase(IAttributeOperand attribute, StaticOperand value) {
		this.attribute = attribute;
		this.value = value;
	}

	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		EKeyedObjectType type = attribute.getType(context);
		BiPredicate<Object, Object> comparator = getComparator(type);
		Function<T, Object> valueAccessor = attribute.getValueAccessor(context);
		// The static operand is converted once, at compile time, to the attribute's type, so the
		// comparator sees two values of the same Java type.
		Object convertedValue = value.convertTo(type);

		return object -> {
			// This local shadows the field; the static side is convertedValue.
			Object value = valueAccessor.apply(object);
			// An attribute value of null never matches and never reaches the comparator.
			if (value == null) {
				return false;
			}
			return comparator.test(value, convertedValue);
		};
	}

	/** Get a comparator for the given type. */
	protected abstract BiPredicate<Object, Object> getComparator(EKeyedObjectType type)
			throws QueryCompilationException;

	@Override
	public String toString() {
		return "(" + attribute + " " + getReadableOperator() + " " + value + ")";
	}

	/** Returns the operator as it should be represented in the textual representation. */
	protected abstract String getReadableOperator();
}
