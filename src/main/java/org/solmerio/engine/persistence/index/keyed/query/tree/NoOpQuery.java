package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Predicate;

/** The Null query consisting of nothing but brackets, or an empty string. */
public class NoOpQuery implements IQuery {

	@Override
	public String toString() {
		return "()";
	}

	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> compilationContext) {
		// Accepts every object, so the empty query selects everything.
		return t -> true;
	}
}
