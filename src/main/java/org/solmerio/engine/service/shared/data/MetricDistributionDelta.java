package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.math.Range;

/**
 * Contains the delta of two {@link MetricDistributionEntry} regarding their
 * value for each analyzed group of entities (e.g. 'files'). Both entries must
 * match concerning their range.
 */
public class MetricDistributionDelta {

	/**
	 * The range of values (e.g. 1-3).
	 */
	@JsonProperty("range")
	private final Range range;

	/**
	 * The delta values that represent the relationship between entry 1 and entry
	 * 2 for each group of entities (e.g. 'files' with 'errors'). The index of the
	 * group during parsing must be consistent for each entry. The values represent
	 * additional entities that were added in this group (e.g. 'there were 3 more
	 * PMD errors').
	 */
	@JsonProperty("deltas")
	private final ArrayList<Double> deltas;

	/**
	 * Constructor
	 */
	private MetricDistributionDelta(Range range, ArrayList<Double> deltas) {
		this.range = range;
		this.deltas = deltas;
	}

	/**
	 * Returns the bin range.
	 */
	public Range getRange() {
		return range;
	}

	/**
	 * Returns the delta values.
	 */
	public UnmodifiableList<Double> getDeltas() {
		return CollectionUtils.asUnmodifiable(deltas);
	}

	/**
	 * Factory method to create a new {@link MetricDistributionDelta} entry from two
	 * other {@link MetricDistributionEntry}s.
	 */
	public static MetricDistributionDelta createDeltaFor(MetricDistributionEntry startEntry,
			MetricDistributionEntry endEntry) {

		CCSMAssert.isNotNull(startEntry);
		CCSMAssert.isNotNull(endEntry);

		UnmodifiableList<Double> startValues = startEntry.getValues();
		UnmodifiableList<Double> endValues = endEntry.getValues();
		// Value lists are compared by index, so both entries must list the same groups in the same
		// order.
		CCSMAssert.isTrue(startValues.size() == endValues.size(),
				"Both entries must have the same number of values.");

		// Accepted when either range contains the other, so identical ranges are not strictly
		// required.
		boolean coversSimilarRange = startEntry.getRange().contains(endEntry.getRange())
				|| endEntry.getRange().contains(startEntry.getRange());
		CCSMAssert.isTrue(coversSimilarRange, "Both entries must cover the same range.");

		// Because one range contains the other, the union is the wider of the two.
		Range newRange = startEntry.getRange().union(endEntry.getRange());
		ArrayList<Double> deltas = new ArrayList<>();
		for (int i = 0; i < startValues.size(); i++) {
			// Computed as end minus start, so positive values mean more entities. For example,
			// start [14, 16] and end [17, 10] give [3, -6].
			deltas.add(endValues.get(i) - startValues.get(i));
		}

		return new MetricDistributionDelta(newRange, deltas);
	}
}
