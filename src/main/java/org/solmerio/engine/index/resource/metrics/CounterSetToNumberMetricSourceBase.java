package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Base class for derived metric sources that calculates a numeric value from a
 * counter set.
 */
public abstract class CounterSetToNumberMetricSourceBase extends DerivedMetricSourceBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The offset of the counter set metric in the schema. */
	private final int metricOffset;

	/** Constructor. */
	protected CounterSetToNumberMetricSourceBase(int metricOffset) {
		this.metricOffset = metricOffset;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int ownOffset, MetricDirectorySchema schema) throws SolmeRioException {
		super.init(ownOffset, schema);
		// Checking both slot types at init guarantees that the cast in generateValue holds.
		expectMetricType(ownOffset, schema, EMetricValueType.NUMERIC);
		expectMetricType(metricOffset, schema, EMetricValueType.COUNTER_SET);
	}

	/** {@inheritDoc} */
	@Override
	public final void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry) {
		// Final so that subclasses only supply the number; reading and writing the slots stays
		// here.
		Object value = values[metricOffset];
		// A missing counter set stays null rather than becoming 0.
		if (value == null) {
			values[offset] = null;
		} else {
			@SuppressWarnings("unchecked")
			CounterSet<String> counterSet = (CounterSet<String>) value;
			values[offset] = calculateNumericValue(counterSet);
		}
	}

	/** Calculates the numeric value to store in the metric. */
	protected abstract double calculateNumericValue(CounterSet<String> value);

}
