/*
 * Adds an optional alerter for inconsistent clone changes on top of the cloning analysis.
 * registerQualityIndicators registers this configuration and, when the template has a "Cloning"
 * group, adds the alertInconsistentChanges option to that group. configureProject creates an
 * output-isolated trigger for InconsistentCloneChangeAlerter only if the option is true and a
 * CloneSynchronizer trigger already exists in the project. getRequiredConfigurations names
 * CloningConfiguration as the configuration this one depends on.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.commit_alert.clone.InconsistentCloneChangeAlerter;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.code_clones.CloneSynchronizer;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.CloningConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Configuration for including the inconsistent change alerter in Melnevo projects. */
public class InconsistentCloneChangeAlertConfiguration extends AnalysisConfigurationBase {

	/**
	 * Shown only at ADVANCED visibility; when false, configureProject creates no alert trigger
	 * even if cloning is set up.
	 */
	@ConfigExposed(name = "Alert inconsistent changes", description = "Whether to add alerts for inconsistent clone changes.", visibility = EConfigVisibility.ADVANCED)
	private boolean alertInconsistentChanges = true;

	public InconsistentCloneChangeAlertConfiguration() {
		autoExpose();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);

		// Without a Cloning group the option is not added to any group, though the configuration
		// itself is still registered above.
		AnalysisGroupDescriptor cloningAnalysisGroup = template.getAnalysisGroup("Cloning");
		if (cloningAnalysisGroup != null) {
			cloningAnalysisGroup.add(getOptionForField("alertInconsistentChanges"));
		}
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Looks up the trigger by CloneSynchronizer's simple class name, so this succeeds only
		// when the cloning trigger was created before this method runs.
		if (proxy.isTriggerAlreadyCreated(CloneSynchronizer.class.getSimpleName()) && alertInconsistentChanges) {
			createCloneAlertTrigger(proxy);
		}
	}

	/** Adds the inconsistent clone change alerter to the project. */
	private static void createCloneAlertTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(InconsistentCloneChangeAlerter.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// Scheduling parameter values are strings, hence Boolean.toString(true) to enable merging
		// of input deltas.
		triggerBuilder.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true));
		proxy.createTrigger(triggerBuilder);
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return Collections.singletonList(CloningConfiguration.class);
	}
}
