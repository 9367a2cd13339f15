package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Metric for the number of findings in the whole project. Considers only findings of the specified color.
 */
public class FindingsCountMetric extends FindingsMetricBase {

	/** String used as a part of the metric id and name. */
	public static final String BASE_NAME = "Number of Findings";

	/** Beginning of the description */
	private static final String BASE_DESCRIPTION = "The number of %sfindings";

	/** Constructor for a findings count metric of the given color. */
	public FindingsCountMetric(ETrafficLightColor color) {
		// The id is built from the base name and the color string, so each color gets its own id.
		super(generateIdFromName(BASE_NAME, MetricNames.getColorString(color)),
				BASE_NAME + MetricNames.getColorString(color, " (", ")", true),
				String.format(BASE_DESCRIPTION, MetricNames.getColorString(color, "", " ")), color);
	}

	/** Constructor with explicit id, name and description. */
	public FindingsCountMetric(String id, String name, String description, ETrafficLightColor color) {
		super(id, name, description, color);
	}

	/** {@inheritDoc} */
	@Override
	public void registerInSchema(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		schema.addMetric(getId(), schema.createMetricIndexSource(getId()), getName(), getDescription(),
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM);
	}

	/** Creates a {@link FindingsDensityMetric} for this findings count metric of the same color. */
	public FindingsDensityMetric deriveDensityMetric() {
		// The density is given this metric's color, which satisfies the color check in the
		// FindingsDensityMetric constructor.
		return new FindingsDensityMetric(this, color);
	}

	/**
	 * Derives a {@link FindingsCountForAllCategoriesMetric} from this base metric.
	 */
	public FindingsCountForAllCategoriesMetric deriveFindingsCountForAllCategoriesMetric() {
		return new FindingsCountForAllCategoriesMetric(this, color);
	}
}
