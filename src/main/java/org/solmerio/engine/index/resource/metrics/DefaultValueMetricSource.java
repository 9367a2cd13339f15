package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * A metric source that simply copies the default value into the metric if no
 * other value was computed for the metric.
 */
public class DefaultValueMetricSource extends IndexMetricSource {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The metric's offset. */
	private int metricOffset;

	/** The default value to set. */
	private final Object defaultValue;

	/** Constructor. */
	public DefaultValueMetricSource(String metricPartition, Object defaultValue) {
		super(metricPartition);
		this.defaultValue = defaultValue;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int metricOffset, MetricDirectorySchema schema) {
		// The offset is kept because generateValue writes this source's own slot.
		this.metricOffset = metricOffset;
		super.init(metricOffset, schema);
	}

	/** {@inheritDoc} */
	@Override
	public void generateValue(Object[] values, boolean hasChildren,
			MetricDirectorySchemaEntry schemaEntry) {
		// set default value if not set by other sources
		if (values[metricOffset] == null) {
			// Existing values are never overwritten. The default only fills a slot left empty.
			values[metricOffset] = defaultValue;
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isDerived() {
		// Reported as derived, so the default is also applied when container nodes are evaluated.
		return true;
	}

}
