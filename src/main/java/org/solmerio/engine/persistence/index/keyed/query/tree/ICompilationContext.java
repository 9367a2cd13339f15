package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** Interface providing the compilation context. */
public interface ICompilationContext<T> {

	/** Get the type of the given attribute. */
	EKeyedObjectType getAttributeType(String attributeName) throws QueryCompilationException;

	/** Get a function that reads the given attribute from the given element. */
	Function<T, String> getAttributeAccessor(String attributeName) throws QueryCompilationException;

	/**
	 * Creates a predicate that compares a string attribute value with the comparison value.
	 * If lenient is true, the operator will only return true if the beginning of the
	 * comparison value matches the attribute value. If lenient is false, the operator will
	 * only return true if the attribute value and the value are equal.
	 */
	Predicate<T> getAttributeEqualsIgnoreCasePredicate(String attributeName, String value, boolean lenient)
			throws QueryCompilationException;

	/**
	 * Get an ID resolver for the context. This translates an object's attribute value
	 * referring to another object to its resolved object id.
	 */
	BinaryOperator<String> getIdResolver();

	/** Get an accessor for the object's ID. */
	Function<T, String> getIdAccessor();

	/**
	 * Adds a post change evaluation offset. For a change at {@code T}, evaluation should
	 * continue for all timestamps in {@code T <= evaluationT <= (T + offset)}. Offsets of
	 * multiple sub-queries are to be accumulated.
	 *
	 * An example: If there is a single {@code inState(...)} query with offset of 5
	 * seconds, a change at {@code T_0} would require evaluating at all {@code T_x} up to
	 * at least {@code T_0 + 5 sec}. If the change occurred at {@code T_0}, the state of
	 * the object at {@code T_0 + 5} would differ from the one just before the change
	 * {@code T_0}. Thus, the change would not be emitted as not enough time passed in
	 * state, but 5 seconds later the object's state would suddenly switch due to time
	 * passing. Which is why evaluation needs to be done after the changed time point.
	 */
	void addPostChangeEvaluationOffset(long offset);

	/** Adds a subquery computer to the list of computers. */
	void addSubQueryComputer(ISubQueryComputer<T> subQueryComputer);

}
