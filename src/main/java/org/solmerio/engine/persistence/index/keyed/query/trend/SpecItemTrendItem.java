package org.solmerio.engine.persistence.index.keyed.query.trend;

import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A point in the trend, returned by {@link SpecItemTrendCollector}. */
public class SpecItemTrendItem {

	/** The selected spec items. */
	private final UnmodifiableList<MelnevoIssueId> specItems;

	/** The sum of all incoming test references on all selected spec items. */
	private final int testReferencesCount;

	/**
	 * The number of spec items that have at least one incoming test reference.
	 */
	private final int testedItemsCount;

	/** The sum of all incoming code references on all selected spec items. */
	private final int productionCodeReferencesCount;

	/**
	 * The number of spec items that have at least one incoming code reference.
	 */
	private final int productionItemsCount;

	/**
	 * Create a new trend item.
	 */
	public SpecItemTrendItem(Collection<MelnevoIssueId> specItems, int testReferencesCount, int testedItemsCount,
			int productionCodeReferencesCount, int productionItemsCount) {
		// Copied at construction, so later changes to the collector's set do not alter this trend
		// point.
		this.specItems = CollectionUtils.asUnmodifiable(new ArrayList<>(specItems));
		this.testReferencesCount = testReferencesCount;
		this.testedItemsCount = testedItemsCount;
		this.productionCodeReferencesCount = productionCodeReferencesCount;
		this.productionItemsCount = productionItemsCount;
	}

	/** Provides the selected spec items. */
	public UnmodifiableList<MelnevoIssueId> getSpecItems() {
		return specItems;
	}

	/** Provides the number of selected spec items. */
	public int getSpecItemCount() {
		return specItems.size();
	}

	/**
	 * Provides the sum of all incoming test references on all selected spec items.
	 */
	public int getTestReferencesCount() {
		return testReferencesCount;
	}

	/**
	 * Provides the number of spec items that have at least one incoming test
	 * reference.
	 */
	public int getTestedItemsCount() {
		return testedItemsCount;
	}

	/** Provides the number of spec items that have at least one incoming code reference. */
	public int getProductionItemsCount() {
		return productionItemsCount;
	}

	/**
	 * Provides the sum of all incoming code references on all selected spec
	 * items.
	 */
	public int getProductionCodeReferencesCount() {
		return productionCodeReferencesCount;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The output format is {items, testRefs, testedItems, codeRefs, codeItems}.
		return Stream.of(specItems.size(), testReferencesCount, testedItemsCount, productionCodeReferencesCount,
				productionItemsCount).map(String::valueOf).collect(Collectors.joining(", ", "{", "}"));
	}

}
