package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/**
 * An abstract representation of a query. Each type of operation is represented with a
 * single class.
 * @see AndQuery
 * @see EqualsQuery
 * @see ComparisonQuery
 */
public interface IQuery {
	/** Compile the query to a predicate. */
	<T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException;

}
