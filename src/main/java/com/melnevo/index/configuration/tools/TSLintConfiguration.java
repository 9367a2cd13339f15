/*
 * Configures TSLint as a Node.js linter, passing the bundled rule and category description files
 * to the parent configuration. During project setup it builds a parallel, expensive trigger for
 * TSLintFindingsSynchronizer and adds the optional custom settings file and executable path.
 * Before creating the trigger it checks that the linter can run. Groups whose names contain
 * "other" or "stylistic" get no quality indicator, and both path options become global options
 * only when TSLint is among the selected tools.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.findings.tslint.TSLintFindingsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration of descriptions and severities of tslint findings.
 *
 */
public class TSLintConfiguration extends NodeJsLinterConfiguration {

	/** Finding category of the analysis tool. */
	public static final String FINDING_CATEGORY = "TSLint";

	/** Path containing the file with the descriptions of findings. */
	private static final String TSLINT_RULES_FILE = "tslint/rules.txt";

	/** Path containing the file with the descriptions of groups. */
	private static final String TSLINT_CATEGORIES_FILE = "tslint/categories.txt";

	/**
	 * This path is handed to the trigger as the "settings-file.file" parameter.
	 */
	@ConfigExposed(name = "TSLint settings file", description = "Absolute path to a custom TSLint settings file", visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	/**
	 * The same value is passed to the trigger and to the availability check. An empty value means
	 * no explicit executable path is given.
	 */
	@ConfigExposed(name = "TSLint executable path", description = "Absolute path to the TSLint executable that is to be used.", visibility = EConfigVisibility.EXPERT)
	public String tslintExecutablePath;

	/**
	 * @see ToolConfigurationBase#ToolConfigurationBase(EAnalysisTool, String, String)
	 */
	public TSLintConfiguration() throws ProjectConfigurationException {
		// "JavaScript" is the analysis-group suffix. The two resource paths tell the parent where
		// the rule descriptions and the group descriptions live.
		super(EAnalysisTool.TSLINT, FINDING_CATEGORY, "JavaScript", TSLINT_RULES_FILE, TSLINT_CATEGORIES_FILE);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(TSLintFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// The trigger is marked EXPENSIVE, unlike StyleCop's trigger, which leaves the cost unset.
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);

		addFileParameter(triggerBuilder, "settings-file.file", settingsFile);

		if (!StringUtils.isEmpty(tslintExecutablePath)) {
			triggerBuilder.addBlockParameter("ts-lint-path.file", tslintExecutablePath);
		}

		// A run counts as working only if it ends normally with return code 0 and prints nothing
		// to stderr. For example, an exit code of 0 with a warning on stderr is still treated as
		// unavailable. This check runs before the trigger is created.
		checkLinterAvailable("tslint", tslintExecutablePath, result -> result.isNormalTermination()
				&& result.getReturnCode() == 0 && result.getStderr().isEmpty());

		proxy.createTrigger(triggerBuilder);

		super.configureProject(proxy);
	}

	/** {@inheritDoc} */
	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template,
			String groupName) {
		// The test is a case-sensitive substring match, so "stylistic rules" gets no indicator but
		// "Stylistic" does not match.
		if (groupName.contains("other") || groupName.contains("stylistic")) {
			return null;
		}
		return super.determineQualityIndicator(template, groupName);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Only the tool selection is checked here; the selected languages are not checked.
		if (!tools.contains(EAnalysisTool.TSLINT)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);

		// Both options are registered only after the base class has registered its quality
		// indicators.
		template.registerGlobalOption(getOptionForField("settingsFile"));
		template.registerGlobalOption(getOptionForField("tslintExecutablePath"));
	}

}
