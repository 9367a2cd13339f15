package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** This class stores the context information for the query compilation. */
public interface ICompilationContext<T> {

	/** Returns the type of the given attribute. */
	public EKeyedObjectType getAttributeType(String attribute) throws QueryCompilationException;

	/**
	 * Returns an accessor function to access the given attribute. The given
	 * value is the value the attribute is compared against, if any.
	 */
	public Function<T, String> getAttributeAccessor(String attribute, String comparisonValue)
			throws QueryCompilationException;

	/** Returns an accessor to get access to the object id. */
	public Function<T, String> getIdAccessor();

	/**
	 * Adds a time span after a change where the result of the query is not yet
	 * known.
	 */
	public void addPostChangeEvaluationOffset(long inStateMillis);

	/** Adds a subquery computer that keeps track of changes over time. */
	public void addSubQueryComputer(ISubQueryComputer<T> subQueryComputer);

}
