package org.solmerio.engine.persistence.index.keyed.query.trend;

import com.google.common.collect.Sets;
import com.melnevo.wia.MelnevoIssueId;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;

/**
 * {@link ITrendCollector} that keeps track of the status of some key metrics on the selected spec items to support
 * various ALM trend burn up graphs.
 */
public class SpecItemTrendCollector implements ITrendCollector<SpecItemTrendItem> {

	/** The attribute storing the number of test references on the spec item. */
	private final String testReferencesKey;

	/** The attribute storing the number of code references on the spec item. */
	private final String codeReferencesKey;

	/** The currently selected spec items. */
	private Set<MelnevoIssueId> selectedItems;

	/** Keeps track of which entries were previously selected. */
	private boolean[] selected;

	/** Keeps track of the test references on all selected spec items. */
	private final ReferenceCounter testReferences = new ReferenceCounter();

	/** Keeps track of the code references on all selected spec items. */
	private final ReferenceCounter productionReferences = new ReferenceCounter();

	private static class ReferenceCounter {
		/** The index of the attribute storing the reference count. */
		private int attributeIndex;

		/** The number of test/code references against each spec item. */
		private int[] references;

		/** The total number of test/code references against all selected spec items. */
		private int referencesSum;

		/** The total number of selected spec items that have at least one reference from tests/code. */
		private int itemCount;

		/** Initializes the reference counter for {@code itemCount} many items. */
		private void init(int itemCount) {
			references = new int[itemCount];
		}

		/** Provides the index of the attribute storing the reference count. */
		private void setAttributeIndex(int attributeIndex) {
			this.attributeIndex = attributeIndex;
		}

		/** Updates the counter based on (de)selection of item {@code itemIndex}. */
		private void update(TimedShallowObjectState timedShallowObjectState, int itemIndex, boolean newSelected) {
			// The delta is computed from the stored per-item value. Repeated updates and changed
			// reference counts therefore keep the sum exact without a rescan, e.g. stored 3 and
			// new 5 add 2 to the sum.
			int references = getReferences(timedShallowObjectState, newSelected, attributeIndex);
			int previousReferences = this.references[itemIndex];
			this.referencesSum += references - previousReferences;
			this.references[itemIndex] = references;

			// The item count changes only when an item moves between zero and a positive count.
			int previouslyReferencedItems = previousReferences > 0 ? 1 : 0;
			int referencedItems = references > 0 ? 1 : 0;
			this.itemCount += referencedItems - previouslyReferencedItems;
		}

		/**
		 * Returns the number of references from tests/code to a spec item of the snapshot described by
		 * {@code timedShallowObjectState} if {@code newSelected}, else {@code 0}.
		 */
		private static int getReferences(TimedShallowObjectState timedShallowObjectState, boolean newSelected, int attributeIndex) {
			if (newSelected) {
				String frozenValue = timedShallowObjectState.getFrozenValue(attributeIndex);
				if (frozenValue != null) {
					// Throws NumberFormatException if the stored value is not an integer.
					return Integer.parseInt(frozenValue);
				}
				return 0;
			}
			// deselected items no longer contribute any references
			return 0;
		}
	}

	/**
	 * Provide the attribute keys for the test and production code references (see the javadoc of their respective fields).
	 */
	public SpecItemTrendCollector(String testReferencesKey, String codeReferencesKey) {
		this.testReferencesKey = testReferencesKey;
		this.codeReferencesKey = codeReferencesKey;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int size) {
		// Also resets the per-item flags and counters, so init must be called before any update.
		selectedItems = Sets.newHashSetWithExpectedSize(size);
		selected = new boolean[size];
		testReferences.init(size);
		productionReferences.init(size);
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getRequiredAttributes() {
		return List.of(testReferencesKey, codeReferencesKey);
	}

	/** {@inheritDoc} */
	@Override
	public void setRequiredAttributesStartIndex(int index) {
		// The attribute offsets follow the order of the list returned by getRequiredAttributes, so
		// reordering that list shifts both indexes.
		testReferences.setAttributeIndex(index + getRequiredAttributes().indexOf(testReferencesKey));
		productionReferences.setAttributeIndex(index + getRequiredAttributes().indexOf(codeReferencesKey));
	}

	/** {@inheritDoc} */
	@Override
	public void update(TimedShallowObjectState timedShallowObjectState, int itemIndex, boolean newSelected) {
		if (newSelected != selected[itemIndex]) {
			// The id is converted only when the selection flips, so the set stays in step with the
			// selected flags.
			MelnevoIssueId issueId = MelnevoIssueId.fromInternalId(timedShallowObjectState.getId());
			if (newSelected) {
				selectedItems.add(issueId);
			} else {
				selectedItems.remove(issueId);
			}
			selected[itemIndex] = newSelected;
		}
		// must be updated even if the item is still selected, since the number of references might have changed.
		testReferences.update(timedShallowObjectState, itemIndex, newSelected);
		productionReferences.update(timedShallowObjectState, itemIndex, newSelected);
	}

	/** {@inheritDoc} */
	@Override
	public SpecItemTrendItem getTrendEntry() {
		// The set is passed directly here; the trend item constructor copies it into its own list.
		return new SpecItemTrendItem(selectedItems, testReferences.referencesSum, testReferences.itemCount,
				productionReferences.referencesSum, productionReferences.itemCount);
	}

}
