package org.solmerio.engine.index.resource.metrics;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Base class for IMetricSource implementations that derive their value from
 * other metrics with the same element path. This derivation is mandatory, so
 * {@link DerivedMetricSourceBase#isDerived()} always returns true.
 */
public abstract class DerivedMetricSourceBase implements IMetricSource {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The offset within the metric value array. */
	protected int offset;

	/** {@inheritDoc} */
	@Override
	public void init(int metricOffset, MetricDirectorySchema schema)
			throws SolmeRioException {
		// This is the source's own slot. Subclasses write their result to values[offset].
		this.offset = metricOffset;
	}

	/** Checks that the given entry in the schema has the given expected type. */
	protected void expectMetricType(int offset, MetricDirectorySchema schema,
			EMetricValueType expectedType) throws SolmeRioException {
		// The offsets index the schema's entries. A type mismatch fails init with a
		// SolmeRioException instead of a ClassCastException during generateValue.
		EMetricValueType actualType = schema.getEntry(offset).getValueType();
		if (actualType != expectedType) {
			throw new SolmeRioException("Metric at offset does not have expected type "
					+ expectedType + " but " + actualType);
		}

	}

	/** {@inheritDoc} */
	@Override
	public Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry) {
		// Null means no manual aggregation, so container values are left to the children.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isDerived() {
		// Always derived, so the value is computed before a container node is evaluated.
		return true;
	}
}
