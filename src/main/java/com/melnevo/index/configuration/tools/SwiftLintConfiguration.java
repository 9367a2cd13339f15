/*
 * Configures SwiftLint runs from the mappings, options and descriptions under message/swiftlint.
 * When at least one finding group is active, project configuration checks that the swiftlint
 * program runs with exit code 0, then creates one parallel SwiftLintRunner trigger with the active
 * checks and three index-aligned lists of option names, values and types, and finally hands over
 * to the base. Quality-indicator registration adds this configuration to the template before the
 * base registration runs.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.findings.swiftlint.SwiftLintRunner;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Configuration for SwiftLint runs.
 */
public class SwiftLintConfiguration extends ToolConfigurationBase {

	/** Relative path to resources */
	private static final String RESOURCE_BASE_PATH = "message/swiftlint/";
	/** The path to the check-mappings file. */
	private static final String SWIFTLINT_MAPPINGS_TSV = RESOURCE_BASE_PATH + "check-mappings.tsv";
	/** The path to the check-options file. */
	private static final String SWIFTLINT_OPTIONS_TSV = RESOURCE_BASE_PATH + "check-options.tsv";
	/** The subdirectory within the resource directory which contains the internal check descriptions. */
	private static final String DESCRIPTIONS_PATH = RESOURCE_BASE_PATH + "descriptions";

	/**
	 * Creates a new instance.
	 */
	public SwiftLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.SWIFT_LINT, "swiftlint", DESCRIPTIONS_PATH, SWIFTLINT_MAPPINGS_TSV, SWIFTLINT_OPTIONS_TSV,
				"");
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
		super.registerQualityIndicators(template, languages, tools);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Exiting before the availability check means a machine without SwiftLint only matters
		// when some SwiftLint check is active.
		if (getActiveFindingGroupNames().isEmpty()) {
			return;
		}

		// If this check throws, nothing has yet been added to the proxy and no trigger is created.
		checkSwiftLintAvailable();

		TriggerBuilder triggerBuilder = new TriggerBuilder(SwiftLintRunner.class, ETriggerConcurrency.PARALLEL);
		triggerBuilder.addBlockParameters("checks", getActiveFindingGroupNames());

		List<String> selectedOptions = new ArrayList<>();
		List<String> optionValues = new ArrayList<>();
		List<String> optionTypes = new ArrayList<>();
		// Each option contributes exactly one entry to each of the three lists, so the same index
		// in check-options, check-option-values and check-option-types always describes one
		// option.
		for (ConfigOptionDescriptorBase option : getOptions()) {
			selectedOptions.add(option.getName());
			optionValues.add(option.retrieveValueAsString());
			optionTypes.add(option.getType());
		}
		triggerBuilder.addBlockParameters("check-options", selectedOptions);
		triggerBuilder.addBlockParameters("check-option-values", optionValues);
		triggerBuilder.addBlockParameters("check-option-types", optionTypes);

		proxy.createTrigger(triggerBuilder);
		super.configureProject(proxy);
	}

	/**
	 * Checks if SwiftLint is executable on the system, i.e. whether running it returns exit code 0.
	 */
	private static void checkSwiftLintAvailable() throws ProjectConfigurationException {
		// Only exit code 0 counts as available; any other return code is treated as failure.
		Predicate<ProcessUtils.ExecutionResult> availabilityPredicate = result -> result.getReturnCode() == 0;

		AnalysisToolsConfigurationUtils.checkProgramAvailability("swiftlint", null, availabilityPredicate, false,
				false);
	}

}
