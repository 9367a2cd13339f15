/*
 * Defines the work item metric schema on top of the indices from WorkItemCoreConfiguration: a
 * summed spec item size metric and three project-wide spec item findings density metrics. Three
 * exposed boolean flags, all false by default, let each quality indicator add its own density
 * metrics. registerQualityIndicators offers these flags as per-indicator options.
 * applyQualityIndicatorOptions then turns the flags that are set into metrics for the given
 * indicator name. configureProject writes the fixed part of the schema, independent of the flags.
 */
package com.melnevo.index.configuration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.CoreMetricConfiguration;
import org.solmerio.engine.index.configuration.analyses.FindingsCountForAllCategoriesMetric;
import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Adds the work item metrics on top of {@link WorkItemCoreConfiguration}:
 * <ul>
 *     <li>define work item metric schema bits</li>
 * </ul>
 */
public class WorkItemMetricsCoreConfiguration extends AnalysisConfigurationBase {

    @ConfigExposed(name = "Spec Item Findings Density",
            description = "Enables metric for the spec item findings density for this quality indicator.")
    public boolean qualityIndicatorSpecItemFindingsDensityMetric;

    @ConfigExposed(name = "Spec Item Findings Density (Red)",
            description = "Enables metric for the red spec item findings density for this quality indicator.")
    public boolean qualityIndicatorSpecItemFindingsDensityRedMetric;

    @ConfigExposed(name = "Spec Item Findings Density (Yellow)",
            description = "Enables metric for the yellow spec item findings density for this quality indicator.")
    public boolean qualityIndicatorSpecItemFindingsDensityYellowMetric;


    public WorkItemMetricsCoreConfiguration() {
        super();
        qualityIndicatorSpecItemFindingsDensityMetric = false;
        qualityIndicatorSpecItemFindingsDensityRedMetric = false;
        qualityIndicatorSpecItemFindingsDensityYellowMetric = false;
        // The three flags get their false defaults before autoExpose runs as the last constructor
        // step.
        autoExpose();
    }

    @Override
    public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
        // The configurations returned here are listed as required. WorkItemCoreConfiguration
        // provides the work-item indices that this schema describes.
        return List.of(
                CoreConfiguration.class,
                CoreMetricConfiguration.class,
                WorkItemCoreConfiguration.class);
    }

    @Override
    public boolean isCoreConfiguration() {
        return true;
    }

    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> enabledLanguages,
            Set<EAnalysisTool> enabledTools) {
        template.registerConfiguration(this);
        // Options are looked up by field name as a plain string. Renaming one of the three fields
        // without changing these strings breaks the lookup.
        template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorSpecItemFindingsDensityMetric"));
        template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorSpecItemFindingsDensityRedMetric"));
        template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorSpecItemFindingsDensityYellowMetric"));
    }

    @Override
    public void applyQualityIndicatorOptions(String qualityIndicatorName, ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        // The quality indicator name is used as the findings category. For example, indicator
        // "Comprehensibility" with only the red flag set gets one density metric, derived from
        // FINDINGS_COUNT_BY_CATEGORY_RED for that category.
        addFindingsDensityMetricsForCategory(qualityIndicatorName, proxy.getWorkItemMetricSchema());
    }

    @Override
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        configureMetricsSchema(proxy.getWorkItemMetricSchema());
    }

    private static void configureMetricsSchema(MetricSchemaProxy workItemMetricSchema)
            throws ProjectConfigurationException {
        // The same "-spec-item-size-" string serves as both the metric id and its index source.
        // Values are aggregated by SUM, and the metric is marked as a size metric.
        workItemMetricSchema.addMetric("-spec-item-size-",
                workItemMetricSchema.createMetricIndexSource("-spec-item-size-"),
                "Spec Item Size",
                "Size of a spec item denoted by (roughly) the number of characters", EMetricValueType.NUMERIC,
                MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.SIZE_METRIC);
        // These three density metrics are registered for every project, whatever the per-indicator
        // flags say.
        MetricNames.SPEC_ITEM_FINDINGS_DENSITY.registerInSchema(workItemMetricSchema);
        MetricNames.SPEC_ITEM_FINDINGS_DENSITY_YELLOW.registerInSchema(workItemMetricSchema);
        MetricNames.SPEC_ITEM_FINDINGS_DENSITY_RED.registerInSchema(workItemMetricSchema);
    }

    /**
     * Each flag that is set adds one metric, so a category gets between zero and three. With the
     * default settings it gets none.
     */
    private void addFindingsDensityMetricsForCategory(String category, MetricSchemaProxy schema)
            throws ProjectConfigurationException {
        if (qualityIndicatorSpecItemFindingsDensityMetric) {
            addFindingsDensityMetricForCategory(category, MetricNames.FINDINGS_COUNT_BY_CATEGORY, schema);
        }

        if (qualityIndicatorSpecItemFindingsDensityRedMetric) {
            addFindingsDensityMetricForCategory(category, MetricNames.FINDINGS_COUNT_BY_CATEGORY_RED, schema);
        }

        if (qualityIndicatorSpecItemFindingsDensityYellowMetric) {
            addFindingsDensityMetricForCategory(category, MetricNames.FINDINGS_COUNT_BY_CATEGORY_YELLOW, schema);
        }
    }

    /**
     * The given findings-count metric builds a density metric for this one category, and that
     * metric is registered in the work-item schema.
     */
    private static void addFindingsDensityMetricForCategory(String category,
            FindingsCountForAllCategoriesMetric findingsCountByCategoryMetric, MetricSchemaProxy schema)
            throws ProjectConfigurationException {
        findingsCountByCategoryMetric.createSpecItemFindingsDensityMetricForCategory(category).registerInSchema(schema);
    }
}
