/*
 * Configures ESLint findings from bundled mappings and descriptions. When any finding group is
 * active, it creates a parallel, expensive trigger for the ESLint synchronizer. One expert option
 * holds a path to a custom settings file; the file must exist and is then passed to the trigger.
 * The checks run in order: settings file, node.js availability, bundled eslint.zip. The first
 * failure throws and no trigger is created. Description lookups turn scoped rule IDs into
 * file-name-safe keys.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.findings.eslint.ESLintFindingsSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * ESLint rule configuration
 */
public class ESLintConfiguration extends NodeJsLinterConfiguration {

	/**
	 * the property value of the findings
	 */
	public static final String ES_LINT_FINDING_CATEGORY = "ESLint";
	private static final String DESCRIPTIONS_PATH = "eslint/descriptions";
	private static final String ESLINT_MAPPINGS_TSV = "eslint/check-mappings.tsv";
	/**
	 * See public {@link #settingsFile} for more information
	 */
	public static final String ESLINT_SETTINGS_FILE_OPTION_NAME = "ESLint settings file";

	/**
	 * Optional path to a custom ESLint settings file.
	 */
	@ConfigExposed(name = ESLINT_SETTINGS_FILE_OPTION_NAME, description = "Absolute path to a custom ESLint settings "
			+ "file", visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	/** Constructor. */
	public ESLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.ESLINT, "ESLint", DESCRIPTIONS_PATH, ESLINT_MAPPINGS_TSV);
		autoExpose();
	}

	/**
	 * Only the leading "@" is removed, but every slash is replaced, so a rule ID "a/b/c" looks up
	 * "a-b-c".
	 */
	@Override
	protected String getDescription(String checkId, String descriptionPath) {
		// e.g. turn @typescript-eslint/no-use-before-define into
		// typescript-eslint-no-use-before-define
		checkId = StringUtils.stripPrefix(checkId, "@").replace("/", "-");
		return super.getDescription(checkId, descriptionPath);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> activeFindingGroupNames = getActiveFindingGroupNames();
		// With no active groups there is no trigger, no prerequisite check and no base
		// configuration.
		if (activeFindingGroupNames.isEmpty()) {
			return;
		}

		TriggerBuilder triggerBuilder = new TriggerBuilder(ESLintFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		triggerBuilder.setCost(ETriggerCost.EXPENSIVE);
		triggerBuilder.addBlockParameters("active-finding-group-names", activeFindingGroupNames);
		// A null or empty path adds no settings-file parameter. A non-empty path is tested with
		// File.exists, which resolves relative paths against the working directory.
		if (!StringUtils.isEmpty(settingsFile)) {
			if (!new File(settingsFile).exists()) {
				throw new ProjectConfigurationException("Specified settings file could not be found: " + settingsFile);
			}
			triggerBuilder.addBlockParameter("settings-file", settingsFile);
		}

		// Both prerequisite checks run before createTrigger, so a failure leaves the proxy without
		// this trigger.
		checkNodeJsAvailable();
		checkNativeZipPresence();
		proxy.createTrigger(triggerBuilder);

		super.configureProject(proxy);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		if (!tools.contains(EAnalysisTool.ESLINT)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);

		// The option is looked up by the field's name as a string, so renaming settingsFile
		// requires changing this literal.
		template.registerGlobalOption(getOptionForField("settingsFile"));
	}

	private void checkNativeZipPresence() throws ProjectConfigurationException {
		// The zip is looked up through the runtime class of this object, and the error message
		// includes the natives path that was searched.
		if (!NativeLibUtil.isNativeZipPresent(getClass(), "eslint.zip")) {
			throw new ProjectConfigurationException("Bundled File 'eslint.zip' not found in path: " + NativeLibUtil
					.getNativesPath());
		}
	}
}
