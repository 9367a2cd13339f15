/*
 * Configures SonarLint analysis for Java, Kotlin and PHP rules, with an extra expert option for
 * the Java source level. The base constructor receives the mappings, options and descriptions
 * resources. configureProject does nothing when no finding group is active; otherwise it creates
 * one parallel SonarLintRunner trigger carrying the active checks, index-aligned option ids and
 * values, and the source level if set, and then hands over to the base. Rule languages come from
 * the prefix of each rule id via SonarLintMessageManager.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;
import com.melnevo.index.findings.sonarlint.SonarLintRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The configuration for the SonarLintRunner which exposes a config to set the Java source level
 */
public class SonarLintConfiguration extends ToolConfigurationBase {

	/** The name of the quality indicator */
	public static final String FINDING_CATEGORY = "sonarlint";

	/** The path to the check-mappings file. */
	public static final String SONARLINT_MAPPINGS_TSV = "message/sonarlint/check-mappings.tsv";

	/** The path to the check-options file. */
	public static final String SONARLINT_OPTIONS_TSV = "message/sonarlint/check-options.tsv";

	/** Relative path to the check description files. */
	private static final String DESCRIPTIONS_PATH = "message/sonarlint/descriptions";

	/**
	 * The Java source level.
	 */
	@ConfigExposed(name = "SonarLint Java Source Level", description = "The Java source code level to be used for the analysis with SonarLint. Format: 1.X or X for Java X, e.g. 1.8, or 8. More information can be found at https://docs.sonarqube.org/latest/analysis/languages/java/#header-4", visibility = EConfigVisibility.EXPERT)
	private String javaSourceLevel = null;

	/**
	 * Creates a new instance.
	 */
	public SonarLintConfiguration() throws ProjectConfigurationException, IllegalArgumentException {
		super(EAnalysisTool.SONAR_LINT, FINDING_CATEGORY, DESCRIPTIONS_PATH, SONARLINT_MAPPINGS_TSV,
				SONARLINT_OPTIONS_TSV, "");
		// Runs after the base constructor has finished; javaSourceLevel is the field in this class
		// carrying @ConfigExposed.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> selectedChecks = getActiveFindingGroupNames();
		if (selectedChecks.isEmpty()) {
			// Returning here skips both trigger creation and super.configureProject, so with no
			// active check groups this configuration adds nothing to the project.
			return;
		}
		TriggerBuilder triggerBuilder = new TriggerBuilder(SonarLintRunner.class, ETriggerConcurrency.PARALLEL);
		triggerBuilder.addBlockParameters("checks", selectedChecks);
		List<String> selectedOptions = new ArrayList<>();
		List<String> optionValues = new ArrayList<>();
		// Key and value are added in the same iteration, so position i in check-options matches
		// position i in check-option-values; for an option "a" with value 3 the lists become ["a"]
		// and ["3"], and a null value becomes the string "null".
		for (Map.Entry<String, Object> entry : valueByOptionsId.entrySet()) {
			selectedOptions.add(entry.getKey());
			optionValues.add(String.valueOf(entry.getValue()));
		}
		triggerBuilder.addBlockParameters("check-options", selectedOptions);
		triggerBuilder.addBlockParameters("check-option-values", optionValues);
		// A null or empty source level leaves the java-source-level parameter out of the trigger
		// entirely.
		if (!StringUtils.isEmpty(javaSourceLevel)) {
			triggerBuilder.addBlockParameter("java-source-level", javaSourceLevel);
		}
		proxy.createTrigger(triggerBuilder);
		super.configureProject(proxy);
	}

	/** {@inheritDoc} */
	@Override
	protected String getDescriptionFileName(String ruleId) {
		// File names use an underscore where the rule id has a colon, e.g. "java:S1481" becomes
		// "java_S1481.md".
		return ruleId.replace(':', '_') + ".md";
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		super.registerQualityIndicators(template, languages, tools);
		// The source-level option is offered globally only when both the SonarLint tool and the
		// Java language are selected, and only after the base registration.
		if (tools.contains(EAnalysisTool.SONAR_LINT) && languages.contains(ELanguage.JAVA)) {
			template.registerGlobalOption(getOptionForField("javaSourceLevel"));
		}
	}

	@Override
	protected Set<ELanguage> determineLanguages(String ruleId) {
		try {
			// A rule id without a colon makes getRuleLanguage throw ProjectConfigurationException,
			// rethrown here as an AssertionError; unknown language prefixes already fail inside it
			// with an AssertionError.
			ELanguage language = SonarLintMessageManager.getRuleLanguage(ruleId);
			return Set.of(language);
		} catch (ProjectConfigurationException e) {
			throw new AssertionError("Unsupported language! Please define the mapping in SonarLintMessageManager.", e);
		}
	}
}
