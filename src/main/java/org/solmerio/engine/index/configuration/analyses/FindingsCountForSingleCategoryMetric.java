/*
 * Defines a findings count metric for one category whose value is read out of the counter-set
 * metric for all categories rather than from its own index source. Its id combines the reference
 * count metric's id with the category name, and registerInSchema adds it as a numeric metric
 * summed on aggregation, hidden when requested.
 */
package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Represents the findings count metric for a single category, derived from a findings count metric for all categories.
 */
public class FindingsCountForSingleCategoryMetric extends FindingsCountMetric {

	/**
	 * Key looked up in the counter set, also used in the id, name and description.
	 */
	private final String categoryName;

	/**
	 * Id of the counter-set metric that the value source reads from.
	 */
	private final String findingsCountForAllCategoriesId;

	/** If true, this metric will not be displayed on the UI */
	private final boolean createHiddenMetric;

	/** Constructor */
	public FindingsCountForSingleCategoryMetric(String findingsCountForAllCategoriesId,
			FindingsCountMetric referenceMetric, String categoryName, boolean createHiddenMetric,
			ETrafficLightColor color) {
		super(generateIdFromName(referenceMetric.getId(), categoryName),
				"Number of Findings in " + categoryName + MetricNames.getColorString(color, " (", ")", true),
				referenceMetric.getDescription() + " in the quality indicator " + categoryName, color);
		this.findingsCountForAllCategoriesId = findingsCountForAllCategoriesId;
		this.categoryName = categoryName;
		this.createHiddenMetric = createHiddenMetric;
	}

	/** {@inheritDoc} */
	@Override
	public void registerInSchema(MetricSchemaProxy schema)
			throws ProjectConfigurationException {

		// The value is the size of this category's entry in the counter set.
		IMetricSource metricSource = schema.createCounterSetValueSizeMetricSource(
				findingsCountForAllCategoriesId, new String[] { categoryName });
		schema.addMetric(id, metricSource, getName(), getDescription(), EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM, createProperties(createHiddenMetric));
	}

	/** Creates the property for the metric. */
	private static EMetricProperty[] createProperties(boolean hidden) {
		// A hidden count is still registered, so a density metric can divide its id by "loc".
		if (hidden) {
			return new EMetricProperty[] { EMetricProperty.HIDDEN };
		} else {
			return new EMetricProperty[] {};
		}
	}
}
