package org.solmerio.engine.index.resource.metrics;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.assessment.AssessedRange;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Provides a calculated metric value based on the (double) value mapped to an
 * assessment, keeping the information about the metric type. As list metrics
 * still have a single value, but need to be aggregated based on the size
 * (element count) metric, that is also required
 */
public class DoubleAssessorMetricSource extends DerivedMetricSourceBase {

	/** {@link Serializable} */
	private static final long serialVersionUID = 1;

	/**
	 * The offset of the metric that holds the double values that shall be
	 * assessed.
	 */
	private final int valueMetricOffset;

	/** The offset of the metric that holds the size of list values. */
	private final int sizeMetricOffset;

	/** Holds the ranges to assess. */
	private final List<AssessedRange> ranges;

	/**
	 * Constructor.
	 * 
	 * @param ranges
	 *            The ranges used for the assessment. Other values than those
	 *            required by {@link AssessedRange#checkRanges(Collection)} will
	 *            trigger a failure of {@link #init(int, MetricDirectorySchema)}.
	 */
	public DoubleAssessorMetricSource(int valueMetricOffset, int sizeMetricOffset, List<AssessedRange> ranges) {
		this.valueMetricOffset = valueMetricOffset;
		this.sizeMetricOffset = sizeMetricOffset;
		// The copy keeps later changes to the caller's list from affecting the assessment.
		this.ranges = new ArrayList<>(ranges);
	}

	/** {@inheritDoc} */
	@Override
	public void init(int ownOffset, MetricDirectorySchema schema) throws SolmeRioException {
		super.init(ownOffset, schema);
		// Ranges are validated here rather than in the constructor, so invalid ranges surface when
		// the schema is initialized.
		AssessedRange.checkRanges(ranges);
		expectMetricType(ownOffset, schema, EMetricValueType.ASSESSMENT);
		expectMetricType(valueMetricOffset, schema, EMetricValueType.NUMERIC);
		expectMetricType(sizeMetricOffset, schema, EMetricValueType.NUMERIC);
	}

	/** {@inheritDoc} */
	@Override
	public void generateValue(Object[] values, boolean keyIsDirectory, MetricDirectorySchemaEntry schemaEntry) {
		// Directories whose schema entry has an aggregation get their value from aggregate(), so
		// nothing is generated for them here.
		if (keyIsDirectory && schemaEntry.getAggregation() != null) {
			return;
		}

		Object value = values[valueMetricOffset];
		if (value instanceof Double) {
			Assessment assessment = AssessedRange.determineAssessment((Double) value, ranges, ETrafficLightColor.RED);
			if (values[sizeMetricOffset] instanceof Double) {
				// The size weights the assessment: for a size of 5, the dominant color gets 4 more
				// counts. A size of 0 or less gives an empty assessment. Without a numeric size,
				// the assessment stays unweighted.
				int size = (int) Math.round((Double) values[sizeMetricOffset]);
				if (size <= 0) {
					assessment = new Assessment();
				} else {
					assessment.add(assessment.getDominantColor(), size - 1);
				}
			}
			values[offset] = assessment;
		} else {
			// a null value was passed or the value cannot be handled by this
			// derived source
			values[offset] = null;
		}
	}

	/** {@inheritDoc} */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry) {
		// Without an aggregation, directories get no value.
		if (schemaEntry.getAggregation() == null) {
			return null;
		}

		return MetricAggregationUtils.aggregateAssessment((List) values);
	}
}
