package com.melnevo.index.audit.analysis.copyrightlicense;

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
 * Configuration of the copyright license analysis.
 */
public class CopyrightLicenseAnalysisConfiguration extends AnalysisConfigurationBase {

    /** Enable the index */
    @ConfigExposed(name = "Enable Copyright License Analysis", description = "Enable Copyright License Analysis")
    public boolean enabled = false;

    /**
     * Exposes the public fields annotated with ConfigExposed, so "enabled" becomes a configurable
     * option; without this call it could not be found by name in registerQualityIndicators.
     */
    public CopyrightLicenseAnalysisConfiguration() {
        autoExpose();
    }

    /** {@inheritDoc} */
    @Override
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // The field defaults to false, so a project that never sets the option gets neither the
        // index nor the trigger.
        if (!enabled) {
            return;
        }
        proxy.createProjectIndex(CopyrightLicenseIndex.class);
        // The trigger is set up in the same enabled branch as the index, so the index and its
        // updater trigger are created together or not at all.
        TriggerBuilder trigger = new TriggerBuilder(CopyrightLicenseIndexUpdater.class, ETriggerConcurrency.PARALLEL);
        proxy.createTrigger(trigger);
    }

    /** {@inheritDoc} */
    @Override
    public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
                                          Set<EAnalysisTool> tools) {
        if (LicenseManager.getInstance().isAuditLicensed()) {
            template.registerConfiguration(this);
            // The lookup goes by the field's name as a string, so this literal must keep matching
            // the field if it is ever renamed.
            template.registerGlobalOption(this.getOptionForField("enabled"));
        }
    }
}
