package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Predicate;

/**
 * A query operation that never matches. Only used for optimization purposes / rewriting
 * queries.
 */
public class FalseQuery implements IQuery {

	@Override
	public String toString() {
		return "(false)";
	}

	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) {
		// Ignores the context, so it registers no sub query computers and no evaluation offset.
		return x -> false;
	}

}
