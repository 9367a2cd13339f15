package org.solmerio.engine.persistence.index.keyed.query.trend;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;

/**
 * A trend collector that keeps track of a trend that can be updated when individual items are (de)selected.
 */
public interface ITrendCollector<T> {

	/**
	 * Initialize to track trends over {@code size} many items, each of which can be selected or deselected.
	 */
	void init(int size);

	/**
	 * Return all required tracked attributes.
	 */
	List<String> getRequiredAttributes();

	/**
	 * Provide the index in {@code timedShallowObjectState} (see {@link #update}) at which the tracked attributes
	 * start, i.e. those that are returned by {@link #getRequiredAttributes()}.
	 */
	void setRequiredAttributesStartIndex(int number);

	/**
	 * Synchronize the trend with a (de)selection of an item (at {@code itemIndex}) in the context of
	 * {@code timedShallowObjectState}.
	 */
	void update(TimedShallowObjectState timedShallowObjectState, int itemIndex, boolean newSelected);

	/**
	 * Return the current trend entry, should be used after all updates are passed through.
	 */
	T getTrendEntry();

}
