package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Represents the set of findings count metrics for all categories (e.g. quality indicators).
 */
public class FindingsCountForAllCategoriesMetric extends FindingsMetricBase {

	/** The findings count metric this is derived from. */
	private final FindingsCountMetric referenceMetric;

	/** Constructor */
	public FindingsCountForAllCategoriesMetric(FindingsCountMetric referenceMetric,
			ETrafficLightColor color) {
		// The id is derived from the reference metric, so a reference id "x" becomes
		// "x-by-category".
		super(referenceMetric.getId() + "-by-category",
				"Number of Findings by Category" + MetricNames.getColorString(color, " (", ")", true),
				referenceMetric.getDescription() + " by category", color);
		this.referenceMetric = referenceMetric;
	}

	/** {@inheritDoc} */
	@Override
	public void registerInSchema(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// This is stored as a hidden counter set that is merged by union across directories; the
		// single-category metrics read their values out of it.
		schema.addMetric(id, schema.createMetricIndexSource(id), name, description,
				EMetricValueType.COUNTER_SET, MetricDirectorySchemaEntry.EAggregation.UNION, EMetricProperty.HIDDEN);
	}

	/**
	 * Creates a metric for a specific category out of the findings count set.
	 * The returned metric is not registered in the schema.
	 */
	public FindingsCountMetric createFindingsCountMetricForCategory(String categoryName, boolean createHiddenMetric) {
		// The all-categories id is passed on so that the single-category metric can read its
		// category entry out of this counter set.
		return new FindingsCountForSingleCategoryMetric(id, referenceMetric, categoryName, createHiddenMetric, color);
	}

	/**
	 * Creates a {@link FindingsDensityMetric} for the given category.
	 * The returned metric is not registered in the schema.
	 */
	public FindingsDensityMetric createFindingsDensityMetricForCategory(String categoryName) {
		// The count feeding the density is always created visible, whatever visibility the
		// count-only path would give it.
		return new FindingsDensityForSingleCategoryMetric(
				createFindingsCountMetricForCategory(categoryName, false),
				categoryName, color);
	}
}
