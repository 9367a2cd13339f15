/*
 * Sets up the storage and update step for work item metrics: four project indices named
 * "work-item-metrics…" and a trigger that runs MetricDirectoryIndexSynchronizer against them.
 * configureProject creates the indices first and then the trigger. The trigger is pointed at those
 * indices by renaming its own index names, so the names used in createIndices and
 * createMetricDirectoryIndexSynchronizer must stay identical. isCoreConfiguration returns true for
 * this configuration.
 */
package com.melnevo.index.configuration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;

/**
 * This configuration adds the core configuration for analysing work items:
 * <ul>
 *     <li>configure indices for work item metrics</li>
 *     <li>add MetricDirectoryIndexSynchronizer Trigger</li>
 * </ul>
 */
public class WorkItemCoreConfiguration extends AnalysisConfigurationBase {

    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> enabledLanguages,
            Set<EAnalysisTool> enabledTools) {
        // The enabled languages and tools are ignored, so this configuration is registered with
        // every template it is offered.
        template.registerConfiguration(this);
    }

    @Override
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // The indices are created before the trigger that refers to them by name.
        createIndices(proxy);
        createTrigger(proxy);
    }

    private static void createTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // The trigger is created under the name "work-item".
        proxy.createTrigger(createMetricDirectoryIndexSynchronizer(), "work-item");
    }

    @NonNull
    private static TriggerBuilder createMetricDirectoryIndexSynchronizer() {
        TriggerBuilder trigger = new TriggerBuilder(MetricDirectoryIndexSynchronizer.class,
                ETriggerConcurrency.OUTPUT_ISOLATED);
        // Each rename maps a name the synchronizer uses to a work-item index created in
        // createIndices. For example, "metrics" becomes "work-item-metrics". A target name that
        // differs from those created would point the trigger at a different index.
        trigger.renameIndex("metrics", "work-item-metrics");
        trigger.renameIndex("metrics-dir", "work-item-metrics-directory");
        trigger.renameIndex("metric-trend", "work-item-metrics-trend");
        trigger.renameIndex("metric-schema", "work-item-metrics-schema");
        // Boolean.toString(false) passes the literal string "false" as the block parameter.
        trigger.addBlockParameter("use-hidden-metrics-index", Boolean.toString(false));
        trigger.setCost(ETriggerCost.CHEAP);
        return trigger;
    }

    private static void createIndices(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        proxy.createProjectIndex(MetricSchemaIndex.class, "work-item-metrics-schema");
        proxy.createProjectIndex(MetricDirectoryIndex.class, "work-item-metrics-directory");
        proxy.createProjectIndex(MetricTrendIndex.class, "work-item-metrics-trend");
        proxy.createProjectIndex(MetricsIndex.class, "work-item-metrics");
    }

    @Override
    public boolean isCoreConfiguration() {
        return true;
    }
}
