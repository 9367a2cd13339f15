package org.solmerio.engine.index.resource.metrics;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Base class for derived metric sources that calculate a numeric value from two
 * input numeric values (e.g. for division).
 */
public abstract class DoubleCalculatorMetricSourceBase extends DerivedMetricSourceBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The offset of the first input. */
	private final int arg1MetricOffset;

	/** The offset of the second input. */
	private final int arg2MetricOffset;

	/** Constructor. */
	protected DoubleCalculatorMetricSourceBase(int arg1MetricOffset, int arg2MetricOffset) {
		this.arg1MetricOffset = arg1MetricOffset;
		this.arg2MetricOffset = arg2MetricOffset;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int ownOffset, MetricDirectorySchema schema) throws SolmeRioException {
		super.init(ownOffset, schema);
		// All three slots must be numeric, so the Double checks in generateValue reflect missing
		// values rather than wrong types.
		expectMetricType(ownOffset, schema, EMetricValueType.NUMERIC);
		expectMetricType(arg1MetricOffset, schema, EMetricValueType.NUMERIC);
		expectMetricType(arg2MetricOffset, schema, EMetricValueType.NUMERIC);
	}

	/** {@inheritDoc} */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry) {
		if (schemaEntry.getAggregation() == null) {
			return null;
		}
		// With an aggregation configured, container values are aggregated from the children's
		// values instead of calculated.
		return MetricAggregationUtils.aggregateDouble((List) values, schemaEntry.getAggregation());
	}

	/** {@inheritDoc} */
	@Override
	public void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry) {
		// Skipped for containers with an aggregation, so the aggregated value is kept.
		if (hasChildren && schemaEntry.getAggregation() != null) {
			return;
		}

		Object arg1 = values[arg1MetricOffset];
		Object arg2 = values[arg2MetricOffset];
		// Both inputs must be Doubles. A null or other input gives null, so calculateValue never
		// sees missing data.
		if (arg1 instanceof Double && arg2 instanceof Double) {
			values[offset] = calculateValue((double) (Double) arg1, (double) (Double) arg2);
		} else {
			values[offset] = null;
		}
	}

	/** Calculates the numeric value to store in the metric. */
	protected abstract double calculateValue(double arg1, double arg2);

}
