package org.solmerio.engine.index.resource.metrics;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Provides a metric value computed as another numeric metric multiplied by a
 * constant normalization factor (e.g. findings per line scaled to findings per
 * 1,000 lines).
 */
public class NormalizationMetricSource extends DerivedMetricSourceBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The offset of the metric that is normalized. */
	private final int inputMetricOffset;

	/** The factor the input metric is multiplied with. */
	private final double normalizationFactor;

	/** Constructor. */
	public NormalizationMetricSource(int inputMetricOffset, double normalizationFactor) {
		this.inputMetricOffset = inputMetricOffset;
		this.normalizationFactor = normalizationFactor;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int ownOffset, MetricDirectorySchema schema) throws SolmeRioException {
		super.init(ownOffset, schema);
		expectMetricType(ownOffset, schema, EMetricValueType.NUMERIC);
		expectMetricType(inputMetricOffset, schema, EMetricValueType.NUMERIC);
	}

	/** {@inheritDoc} */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry) {
		if (schemaEntry.getAggregation() == null) {
			return null;
		}
		return MetricAggregationUtils.aggregateDouble((List) values, schemaEntry.getAggregation());
	}

	/** {@inheritDoc} */
	@Override
	public void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry) {
		// With an aggregation, containers keep the value aggregated from their children.
		if (hasChildren && schemaEntry.getAggregation() != null) {
			return;
		}
		Object input = values[inputMetricOffset];
		if (input instanceof Double) {
			values[offset] = (Double) input * normalizationFactor;
		} else {
			values[offset] = null;
		}
	}
}
