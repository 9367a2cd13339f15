package org.solmerio.engine.index.resource.metrics;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.math.MathUtils;

/**
 * Utility class for aggregating metric values.
 */
public class MetricAggregationUtils {

	/** Aggregates a list of double values. */
	public static Double aggregateDouble(List<Double> list, MetricDirectorySchemaEntry.EAggregation aggregation) {
		// Only MIN, MAX and SUM are handled; any other aggregation throws an AssertionError.
		switch (aggregation) {
		case MIN:
			return MathUtils.min(list);
		case MAX:
			return MathUtils.max(list);
		case SUM:
			return MathUtils.sum(list);
		}
		throw new AssertionError("Unsupported aggregation: " + aggregation);
	}

	/** Aggregates a list of {@link CounterSet} values. */
	public static CounterSet aggregateCounterSet(List<CounterSet> list) {
		// An empty list yields an empty CounterSet rather than null.
		CounterSet result = new CounterSet();
		for (CounterSet counterSet : list) {
			result.add(counterSet);
		}
		return result;
	}

	/** Aggregates a list of {@link Assessment} values. */
	public static Assessment aggregateAssessment(List<Assessment> list) {
		// An empty list yields an empty Assessment rather than null.
		Assessment result = new Assessment();
		for (Assessment assessment : list) {
			result.add(assessment);
		}
		return result;
	}

	/** Aggregates a list of timestamps. */
	public static Long aggregateTimestamp(List<Long> list, MetricDirectorySchemaEntry.EAggregation aggregation) {
		// SUM is not handled for timestamps and throws an AssertionError. Collections.min and max
		// throw on an empty list, so callers must pass at least one value.
		switch (aggregation) {
		case MIN:
			return Collections.min(list);
		case MAX:
			return Collections.max(list);
		}
		throw new AssertionError("Unsupported aggregation: " + aggregation);
	}
}
