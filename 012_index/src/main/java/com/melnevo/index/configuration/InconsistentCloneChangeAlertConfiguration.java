/*
 * Adds an advanced on/off option for alerting on inconsistent clone changes and, when that option
 * is on, installs a trigger that runs InconsistentCloneChangeAlerter. registerQualityIndicators
 * runs against the configuration template and places the option first in the "Code Clones" group.
 * configureProject later reads the option value, which defaults to true, to decide whether to
 * create the trigger. CloningConfiguration is declared as the one required configuration.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.IndexBasedAnalysisConstants;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.commit_alert.clone.InconsistentCloneChangeAlerter;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;

public class InconsistentCloneChangeAlertConfiguration extends AnalysisConfigurationBase {

	/** Whether to add alerts for inconsistent clone changes. */
	@ConfigExposed(name = "Alert inconsistent changes", description = "Whether to add alerts for inconsistent clone " +
			"changes.", visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private boolean alertInconsistentChanges = true;

	public InconsistentCloneChangeAlertConfiguration() {
		// Runs in the constructor, so the annotated field exists as an option before
		// registerQualityIndicators looks it up by field name.
		autoExpose();
	}

	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		// With no code language, or with structuring and cloning disabled for every language, the
		// option is neither registered nor shown. The field still keeps its default of true for
		// configureProject.
		if (!IndexBasedAnalysisConstants.containsCodeLanguage(languages) ||
				IndexBasedAnalysisConstants.allLanguagesHaveStructuringAndCloningDisabled(languages)) {
			// No code language or cloning disabled for all languages, so no inconsistent change option
			return;
		}

		template.registerConfiguration(this);

		// The group is found by its display name. Index 0 in the insert below puts this option at
		// the top of that group.
		AnalysisGroupDescriptor cloningAnalysisGroup = template.getAnalysisGroup("Code Clones");
		if (cloningAnalysisGroup != null) {
			cloningAnalysisGroup
					.insert(this.getOptionForField("alertInconsistentChanges"), 0);
		} else {
			// A missing clone group is treated as a broken template, not as a reason to skip the
			// option silently.
			CCSMAssert.fail("Analysis group Code Clones not found");
		}
	}

	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (alertInconsistentChanges) {
			createCloneAlertTrigger(proxy);
		}
	}

	private static void createCloneAlertTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The alerter runs as a trigger with OUTPUT_ISOLATED concurrency.
		proxy.createTrigger(
				new TriggerBuilder(InconsistentCloneChangeAlerter.class, ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return Collections.singletonList(CloningConfiguration.class);
	}
}
