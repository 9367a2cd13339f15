package com.melnevo.index.configuration.tools;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.BundleContext;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.findings.pclint.PCLintFindingsSynchronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * Contains the mapping of PCLint messages to TS findings.
 *
 * <p>
 * This identifies finding TYPES not message instances.
 */
public class PCLintConfiguration extends ToolConfigurationBase {

	/** The PCLint rule mappings are stored in this category */
	public static final String CATEGORY_NAME = "pclint";

	/** The rule files with information for each PCLint finding. */
	private static final String PC_LINT_RULES_FILE = "pc-lint/msg.json";

	/**
	 * Determines whether the configured PC-Lint executable is checked for
	 * availability.
	 */
	public static boolean testingOnly_CheckPcLintAvailable = true;

	/**
	 * The PCLint settings file used by TS.
	 */
	@ConfigExposed(name = "PCLint settings file",
			description = "Absolut path to a custom PCLint settings file",
			visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	/**
	 * Path to the PCLint executable used by TS.
	 */
	@ConfigExposed(name = "PCLint executable path",
			description = "Absolute path to the PCLint executable that is to be used.",
			visibility = EConfigVisibility.EXPERT)
	public String pcLintExecutablePath = null;

	/**
	 * Directories containing additional header files. Will be passed to
	 * PCLint using the -I command line option.
	 */
	@ConfigExposed(name = "PCLint include paths",
			description = "Comma-separated list of additional directories containing header files passed to PCLint with the -I command line option",
			visibility = EConfigVisibility.EXPERT, multilineText = true)
	public List<String> additionalIncludePaths = new ArrayList<>();

	/** Constructor */
	public PCLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.PC_LINT, CATEGORY_NAME, null);
		try {
			for (PCLintRule rule : loadRules()) {
				registerRuleAsFinding(rule);
			}
		} catch (IOException | SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		} catch (NumberFormatException e) {
			throw new ProjectConfigurationException("Invalid (non-numeric) rule ID!", e);
		}
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Without a user-set executable no trigger is created, and the fallback executable is
		// never used here.
		if (!StringUtils.isEmpty(pcLintExecutablePath)) {
			// the trigger is only created if a PC-Lint executable was set by the user
			TriggerBuilder triggerBuilder = new TriggerBuilder(PCLintFindingsSynchronizer.class,
					ETriggerConcurrency.PARALLEL);
			triggerBuilder.setCost(ETriggerCost.EXPENSIVE);
			addFileParameter(triggerBuilder, "settings-file.file", settingsFile);
			if (!StringUtils.isEmpty(pcLintExecutablePath)) {
				triggerBuilder.addBlockParameter("pc-lint-path.file",
						pcLintExecutablePath);
			}
			triggerBuilder.addBlockParameters("additional-include.path",
					additionalIncludePaths);

			// Checked before the trigger is created, so a bad path fails configuration and leaves
			// no trigger behind.
			checkPcLintAvailable();

			proxy.createTrigger(triggerBuilder);
		}
		super.configureProject(proxy);
	}

	/** Checks that the required configuration values are present and PC-Lint is available */
	private void checkPcLintAvailable() throws ProjectConfigurationException {
		// Tests can clear this flag to skip running the executable.
		if (testingOnly_CheckPcLintAvailable && !StringUtils.isEmpty(pcLintExecutablePath)) {
			String pcLintPath = getFallbackPCLintExecutable();
			if (!StringUtils.isEmpty(pcLintExecutablePath)) {
				pcLintPath = pcLintExecutablePath;
				if (!new File(pcLintPath).exists()) {
					throw new ProjectConfigurationException("PCLint not found under path: " + pcLintPath);
				}
			}
			try {
				ProcessUtils.ExecutionResult result = ProcessUtils.execute(new String[] { pcLintPath, "-v" });
				// Fails only when the exit code is non-zero and stderr mentions "PC-lint"; other
				// non-zero exits still pass.
				if (result.getReturnCode() != 0 && result.getStderr().contains("PC-lint")) {
					throw new ProjectConfigurationException("Could not execute PCLint: " + pcLintPath);
				}
			} catch (IOException e) {
				throw new ProjectConfigurationException(
						"Could not execute PCLint (" + pcLintPath + "): " + e.getMessage(), e);
			}
		}
	}

	/** Registers a single PCLint rule as TS finding */
	private void registerRuleAsFinding(PCLintRule rule) {
		// Non-numeric IDs throw NumberFormatException, which the constructor rethrows as a
		// configuration error.
		int ruleId = Integer.parseInt(rule.id);

		// Collapse repeated spaces in the rule text.
		rule.text = rule.text.replaceAll(" +", " ");

		String findingName = "Rule " + ruleId + ": " + rule.text;
		String findingDescription = rule.commentary + " (PC-lint rule " + ruleId + ")";
		FindingDescriptor finding = new FindingDescriptor(findingName, EAnalysisTool.PC_LINT,
				EnumSet.of(ELanguage.CPP), determineColor(ruleId),
				findingDescription);
		finding.setPropertyDescription("Rule ID", "The PC-lint rule ID");
		// The raw string ID, not the parsed number, is the registration key.
		registerFinding(finding, getGroup(determineGroupName(ruleId)), rule.id);
	}

	/**
	 * Returns the group name for the rule with given id
	 */
	private static String determineGroupName(int ruleId) {
		String language = " (C)";
		if (isCppRule(ruleId)) {
			// C++ rules reuse the C ranges shifted by 1000. Example: 1550 becomes 550, giving
			// "PC-lint warnings (C++)".
			ruleId -= 1000;
			language = " (C++)";
		}

		// Range groups: syntax up to 199, internal 200-299, fatal 300-399, warnings 400-699,
		// informational 700-899, notes from 900.
		if (ruleId < 200) {
			return "PC-lint syntax errors" + language;
		} else if (ruleId < 300) {
			return "PC-lint internal errors" + language;
		} else if (ruleId < 400) {
			return "PC-lint fatal errors" + language;
		} else if (ruleId < 700) {
			return "PC-lint warnings" + language;
		} else if (ruleId < 900) {
			return "PC-lint informational" + language;
		} else {
			return "PC-lint notes" + language;
		}
	}

	/** Determines the PCLint rule color based on the type of finding. */
	private static EFindingEnablement determineColor(int ruleId) {
		if (isCppRule(ruleId)) {
			// Same shift as in the group names, so a C++ rule's color matches its C counterpart.
			ruleId -= 1000;
		}

		// Syntax, internal and fatal errors are red, warnings yellow, informational and notes off.
		if (ruleId < 400) {
			return EFindingEnablement.RED;
		} else if (ruleId < 700) {
			return EFindingEnablement.YELLOW;
		} else {
			return EFindingEnablement.OFF;
		}
	}

	/** Determines whether the rule is a C++ rule. */
	private static boolean isCppRule(int ruleId) {
		// Both bounds are exclusive, so 1000 and 2000 are treated as C rules; 1000 lands in "notes
		// (C)".
		return ruleId > 1000 && ruleId < 2000;
	}

	/** {@inheritDoc} */
	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template,
																 String groupName) {
		// Matches group names via "error" and "warn", so only the error and warning groups yield
		// indicators.
		if (groupName.contains("error") || groupName.contains("warn")) {
			return super.determineQualityIndicator(template, groupName);
		}
		// do not add rules from info and notes groups to quality indicators
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		// Skips indicators and global options unless both C++ and PC-lint are selected.
		if (!languages.contains(ELanguage.CPP) || !tools.contains(EAnalysisTool.PC_LINT)) {
			return;
		}
		super.registerQualityIndicators(template, languages, tools);
		template.registerGlobalOption(getOptionForField("settingsFile"));
		template.registerGlobalOption(getOptionForField("pcLintExecutablePath"));
		template.registerGlobalOption(getOptionForField("additionalIncludePaths"));
	}

	/** Returns the name of the PCLint executable for the used OS. */
	public static String getFallbackPCLintExecutable() {
		if (SystemUtils.isWindows()) {
			return "lint-nt.exe";
		}
		return "gcclint";
	}

	/** Loads the PCLint rules file in the JSON format */
	private static PCLintRule[] loadRules() throws SolmeRioException, IOException {
		File ruleFile = BundleContext.getInstance().getResourceManager().getResourceAsFile(PC_LINT_RULES_FILE);
		return JsonUtils.deserializeFromJsonWithNullCheck(FileSystemUtils.readFileUTF8(ruleFile),
				PCLintRule[].class);
	}

	/** A single rule in the PCLint rules file. */
	@SuppressWarnings("unused")
	private static final class PCLintRule {
		/** The rule description. */
		@JsonProperty("TEXT")
		public String text;

		/** The numeric ID of the rule. */
		@JsonProperty("ID")
		public String id;

		/** The commentary of the rule is put in the description of the finding type. */
		@JsonProperty("COMMENTARY")
		public String commentary;
	}
}
