/*
 * Combines two subqueries with logical OR, compiling both sides against the same context.
 */
package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** A logical OR of two subqueries. */
public class OrQuery extends BinaryQueryBase {

	/** Creates a new OrQuery. */
	public OrQuery(IQuery leftQuery, IQuery rightQuery) {
		super(leftQuery, rightQuery);
	}

	@Override
	protected String getReadableOperator() {
		return "||";
	}

	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> compilationContext) throws QueryCompilationException {
		// Both sides are compiled up front, so an error in either side fails the whole query. At
		// evaluation, Predicate.or runs the right predicate only when the left one returns false.
		return leftHandSide.compile(compilationContext).or(rightHandSide.compile(compilationContext));
	}
}
