/*
 * Combines two sub-queries into one predicate that matches an object only when both compiled
 * predicates match.
 */
package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** A binary and operation. */
public class AndQuery extends BinaryQueryBase {
	/** Create new binary and operation. */
	public AndQuery(IQuery leftQuery, IQuery rightQuery) {
		super(leftQuery, rightQuery);
	}

	@Override
	protected String getReadableOperator() {
		return "&&";
	}

	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		// Both sides are compiled against the same context. Predicate.and short-circuits, so the
		// right predicate is not tested when the left one is false.
		return leftHandSide.compile(context).and(rightHandSide.compile(context));
	}

}
