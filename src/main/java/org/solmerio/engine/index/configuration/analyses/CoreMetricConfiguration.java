package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Configuration of metrics that are always present in the Index
 */
public class CoreMetricConfiguration extends AnalysisConfigurationBase {

	@ConfigExposed(name = "Number of Findings", description = "Enables metric for the number of findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountMetric = false;

	@ConfigExposed(name = "Findings Density", description = "Enables metric for the findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityMetric = false;

	@ConfigExposed(name = "Number of Findings (Red)", description = "Enables metric for the number of red findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountRedMetric = false;

	@ConfigExposed(name = "Findings Density (Red)", description = "Enables metric for the red findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityRedMetric = false;

	@ConfigExposed(name = "Number of Findings (Yellow)", description = "Enables metric for the number of yellow findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountYellowMetric = false;

	@ConfigExposed(name = "Findings Density (Yellow)", description = "Enables metric for the yellow findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityYellowMetric = false;

	/** Creates a new instance */
	public CoreMetricConfiguration() {
		// Exposes the annotated boolean fields as options, which registerQualityIndicators later
		// looks up by field name.
		autoExpose();
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// The core metrics are configured only together with the structuring configuration.
		return Arrays.asList(StructuringConfiguration.class);
	}

	@Override
	/** Configure the project */
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Change metrics are registered before the findings metrics, so both land in the code
		// metric schema in that order before any quality indicator options are applied.
		createChangeMetrics(proxy.getCodeMetricSchema());
		// This registers the project-wide findings metrics, including the hidden by-category
		// counter sets that the per-indicator metrics in applyQualityIndicatorOptions are read
		// from.
		createFindingsMetrics(proxy.getCodeMetricSchema());

	}

	/** Creates metrics for change history */
	private static void createChangeMetrics(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		schema.addMetric("last-changed", schema
				.createMetricIndexSource("last-changed"), "Last Change Date",
				"Last Change Date", EMetricValueType.TIMESTAMP, MetricDirectorySchemaEntry.EAggregation.MAX);
		schema.addMetric("change-count", schema
				.createMetricIndexSource("change-count"), "Change Count",
				"The number of individual file changes",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM);
	}

	/** Creates metrics for the number of analysis findings */
	private static void createFindingsMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		addFindingsCounts(schema);
		addFindingsSummaries(schema);
		addFindingsDensities(schema);
	}

	/**
	 * Add findings count metrics for all colors (+ all possible colors) to metrics.
	 */
	private static void addFindingsCounts(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// colorless
		MetricNames.FINDINGS_COUNT.registerInSchema(schema);

		// projection to red findings
		MetricNames.FINDINGS_COUNT_RED.registerInSchema(schema);

		// projection to yellow findings
		MetricNames.FINDINGS_COUNT_YELLOW.registerInSchema(schema);
	}

	/**
	 * Add findings count by category metrics for all colors (+ all possible colors) to metrics.
	 */
	private static void addFindingsSummaries(MetricSchemaProxy schema) throws ProjectConfigurationException {

		// colorless (needed for grouping)
		MetricNames.FINDINGS_COUNT_BY_CATEGORY.registerInSchema(schema);

		// red summary (for partitioning)
		MetricNames.FINDINGS_COUNT_BY_CATEGORY_RED.registerInSchema(schema);

		// yellow summary (for partitioning)
		MetricNames.FINDINGS_COUNT_BY_CATEGORY_YELLOW.registerInSchema(schema);
	}

	/**
	 * Add findings density metrics for all colors (+ all possible colors) to metrics.
	 */
	private static void addFindingsDensities(MetricSchemaProxy schema) throws ProjectConfigurationException {

		// colorless
		MetricNames.FINDINGS_DENSITY.registerInSchema(schema);

		// projection to red findings
		MetricNames.FINDINGS_DENSITY_RED.registerInSchema(schema);

		// projection to yellow findings
		MetricNames.FINDINGS_DENSITY_YELLOW.registerInSchema(schema);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template,
			Set<ELanguage> languages, Set<EAnalysisTool> analyses) {

		// metrics are always available
		template.registerConfiguration(this);

		// register quality indicator options for findings count metrics
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsCountMetric"));
		// The field names passed here must match the declared fields exactly, because the option
		// is looked up by its name string.
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsCountRedMetric"));
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsCountYellowMetric"));

		// register quality indicator options for findings density metrics
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsDensityMetric"));
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsDensityRedMetric"));
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsDensityYellowMetric"));
	}

	@Override
	public void applyQualityIndicatorOptions(String groupOptionName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		// Counts are added before densities, because a density reads the count metric of the same
		// category and color.
		addFindingsCountMetricsForQualityIndicator(groupOptionName, schema);
		addFindingsDensityMetricsForCategory(groupOptionName, schema);
	}

	/**
	 * Add findings counts metrics
	 */
	private void addFindingsCountMetricsForQualityIndicator(
			String category, MetricSchemaProxy schema) throws ProjectConfigurationException {

		// colorless
		if (qualityIndicatorFindingsCountMetric || qualityIndicatorFindingsDensityMetric) {
			// The count is also registered when only the density is enabled, since the density
			// divides it by lines of code; in that case it is passed as hidden.
			addFindingsCountByCategoryToSchema(MetricNames.FINDINGS_COUNT_BY_CATEGORY, schema, category,
					qualityIndicatorFindingsCountMetric);
		}
		// red only
		if (qualityIndicatorFindingsCountRedMetric || qualityIndicatorFindingsDensityRedMetric) {
			addFindingsCountByCategoryToSchema(MetricNames.FINDINGS_COUNT_BY_CATEGORY_RED, schema, category,
					qualityIndicatorFindingsCountRedMetric);
		}
		// yellow only
		if (qualityIndicatorFindingsCountYellowMetric || qualityIndicatorFindingsDensityYellowMetric) {
			addFindingsCountByCategoryToSchema(MetricNames.FINDINGS_COUNT_BY_CATEGORY_YELLOW, schema, category,
					qualityIndicatorFindingsCountYellowMetric);
		}
	}

	/**
	 * Adds findings count for category to schema. If displayFindingsCount is false, the metric will be
	 * hidden, otherwise not. The difference being that for density the count must always be added, even if it should
	 * not show up in the index.
	 */
	private static void addFindingsCountByCategoryToSchema(
			FindingsCountForAllCategoriesMetric findingsCountForAllCategoriesMetric, MetricSchemaProxy schema,
			String category, boolean displayFindingsCount) throws ProjectConfigurationException {

		// Passing the negated flag means a count that exists only to feed a density gets the
		// HIDDEN property.
		findingsCountForAllCategoriesMetric.createFindingsCountMetricForCategory(category, !displayFindingsCount)
				.registerInSchema(schema);
	}

	/**
	 * Add findings density metrics if needed
	 */
	private void addFindingsDensityMetricsForCategory(String category,
			MetricSchemaProxy schema) throws ProjectConfigurationException {

		// colorless
		if (qualityIndicatorFindingsDensityMetric) {
			// Each enabled density builds its own visible count metric for the category, with the
			// same id as the one added in addFindingsCountMetricsForQualityIndicator.
			addFindingsDensityMetricForCategory(category, MetricNames.FINDINGS_COUNT_BY_CATEGORY, schema);
		}
		// red only
		if (qualityIndicatorFindingsDensityRedMetric) {
			addFindingsDensityMetricForCategory(category, MetricNames.FINDINGS_COUNT_BY_CATEGORY_RED, schema);
		}
		// yellow only
		if (qualityIndicatorFindingsDensityYellowMetric) {
			addFindingsDensityMetricForCategory(category, MetricNames.FINDINGS_COUNT_BY_CATEGORY_YELLOW, schema);
		}
	}

	/** Adds findings density metric for category */
	private static void addFindingsDensityMetricForCategory(String category,
			FindingsCountForAllCategoriesMetric findingsCountByCategoryMetric, MetricSchemaProxy schema)
			throws ProjectConfigurationException {

		findingsCountByCategoryMetric
				.createFindingsDensityMetricForCategory(category)
				.registerInSchema(schema);
	}

}
