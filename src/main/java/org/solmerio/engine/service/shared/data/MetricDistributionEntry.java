package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.math.Range;

/**
 * Contains the number of entities (e.g. files, methods, ...) per range that
 * have had a certain value for a metric (e.g. 1-15 errors in 14 files). This
 * entry is for one block of a distribution (e.g. 1-15 errors), each with the
 * number of entities having specific values for specific reasons (e.g.
 * duplicated lines, pmd errors, etc.).
 */
public class MetricDistributionEntry {

	/**
	 * The range described by the entry (e.g. 1-3).
	 */
	@JsonProperty("range")
	private final Range range;

	/**
	 * The values for all the defined groups of entities (for [1-15] errors: 14
	 * files, 16 methods, ...). The index of the group during parsing must be
	 * consistent for each entry.
	 */
	@JsonProperty("values")
	private final ArrayList<Double> values;

	/**
	 * Constructor
	 */
	public MetricDistributionEntry(Range range) {
		this.range = range;
		// The entry starts with no values. Groups are appended afterwards via addValue.
		values = new ArrayList<>();
	}

	/**
	 * Returns the bin range.
	 */
	public Range getRange() {
		return range;
	}

	/**
	 * Returns the values.
	 */
	public UnmodifiableList<Double> getValues() {
		return CollectionUtils.asUnmodifiable(values);
	}

	/**
	 * Adds a new value.
	 */
	public void addValue(Double value) {
		// The order of calls fixes each group's index. Entries compared via
		// MetricDistributionDelta must add their groups in the same order.
		values.add(value);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return range.toString() + " -> " + values.toString();
	}

}
