package org.solmerio.engine.persistence.index.keyed.query.tree;

/**
 * A logic component ("computer") registered by a sub query that updates the sub query's
 * state for each object before the query is evaluated.
 */
public interface ISubQueryComputer<T> {

	/** Update the sub query's state on arrival of an object at the given timestamp. */
	void updateState(T object, long timestamp);

}
