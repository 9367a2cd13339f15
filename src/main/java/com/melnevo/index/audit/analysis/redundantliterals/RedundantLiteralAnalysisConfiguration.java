/*
 * Turns one boolean option into project setup for the redundant literal analysis. When the option
 * is enabled, configureProject creates a RedundantLiteralIndex and a trigger that runs
 * RedundantLiteralIndexUpdater with parallel concurrency. The configuration and its option are
 * registered only when an audit license is present.
 */
package com.melnevo.index.audit.analysis.redundantliterals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.license.LicenseManager;

/**
 * Configuration of the Redundant Literal analysis.
 */
public class RedundantLiteralAnalysisConfiguration extends AnalysisConfigurationBase {

    /** Enable the index */
    @ConfigExposed(name = "Enable Redundant Literal Analysis", description = "Enable Redundant Literal Analysis")
    public boolean enabled = false;

    /** Constructor. */
    public RedundantLiteralAnalysisConfiguration() {
        // Exposes the ConfigExposed field enabled as an option, so registerQualityIndicators can
        // later find it by name.
        autoExpose();
    }

    /** {@inheritDoc} */
    @Override
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // With the default of false, nothing is added to the project.
        if (!enabled) {
            return;
        }
        proxy.createProjectIndex(RedundantLiteralIndex.class);
        // PARALLEL concurrency is chosen here. The builder does nothing until createTrigger is
        // called with it.
        TriggerBuilder trigger = new TriggerBuilder(RedundantLiteralIndexUpdater.class, ETriggerConcurrency.PARALLEL);
        proxy.createTrigger(trigger);
    }

    /** {@inheritDoc} */
    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
                                          Set<EAnalysisTool> tools) {
        // Without an audit license, neither the configuration nor its enabled option reaches the
        // template.
        if (LicenseManager.getInstance().isAuditLicensed()) {
            template.registerConfiguration(this);
            // The option is found through the string "enabled", which must match the field name
            // exactly.
            template.registerGlobalOption(this.getOptionForField("enabled"));
        }
    }
}
