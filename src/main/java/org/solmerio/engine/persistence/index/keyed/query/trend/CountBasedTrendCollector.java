package org.solmerio.engine.persistence.index.keyed.query.trend;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;

/**
 * {@link ITrendCollector} that simply counts up and down when items are (de)selected.
 */
public class CountBasedTrendCollector implements ITrendCollector<Double> {

	/**
	 * The count always equals the number of true flags in selected, because it changes only when a
	 * flag flips.
	 */
	private int count = 0;
	/** Keeps track of which entries were previously selected. */
	private boolean[] selected;

	/** {@inheritDoc} */
	@Override
	public void init(int size) {
		selected = new boolean[size];
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getRequiredAttributes() {
		return List.of();
	}

	/** {@inheritDoc} */
	@Override
	public void setRequiredAttributesStartIndex(int index) {
		// no attributes, so nothing to do
	}

	/** {@inheritDoc} */
	@Override
	public void update(TimedShallowObjectState timedShallowObjectState, int itemIndex, boolean newSelected) {
		// Repeated updates with an unchanged selection leave the count alone, so updates may be
		// idempotent.
		if (newSelected != selected[itemIndex]) {
			if (newSelected) {
				++count;
			} else {
				--count;
			}
			selected[itemIndex] = newSelected;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Double getTrendEntry() {
		return (double) count;
	}

}
