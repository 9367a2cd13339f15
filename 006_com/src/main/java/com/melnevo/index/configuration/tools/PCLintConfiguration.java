/*
 * Builds the PC-lint finding set from a bundled JSON list of rules and registers one C/C++ finding
 * for each rule. Each finding gets a group from its numeric ID range and a default enablement from
 * the same ranges. IDs from 1001 to 1999 are C++ rules and are shifted down by 1000 before the
 * ranges are checked, so rule 1401 is grouped and coloured like C rule 401. Only groups whose
 * names contain "error" or "warn" get a quality indicator. Indicators are registered only when C
 * or C++ is a selected language and PC-lint is a selected tool.
 */
package com.melnevo.index.configuration.tools;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * Configuration for PC lint.
 */
public class PCLintConfiguration extends ToolConfigurationBase {

	/**
	 * Name for the generated quality indicator
	 */
	public static final String CATEGORY_NAME = "pclint";
	private static final String PC_LINT_RULES_FILE = "pc-lint/msg.json";

	/**
	 * @see #CATEGORY_NAME
	 */
	public PCLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.PC_LINT, CATEGORY_NAME);

		try {
			// A single non-numeric ID in the JSON aborts construction with a
			// ProjectConfigurationException, so the configuration is never returned.
			for (PCLintRule rule : loadRules()) {
				registerRuleAsFinding(rule);
			}
		} catch (ResourceException | SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		} catch (NumberFormatException e) {
			throw new ProjectConfigurationException("Invalid (non-numeric) rule ID!", e);
		}

		autoExpose();
	}

	private void registerRuleAsFinding(PCLintRule rule) {
		// Throws NumberFormatException for non-numeric IDs, which the constructor translates. The
		// string ID, not the parsed int, is the registered check ID: "0042" registers as "0042"
		// but is named "Rule 42".
		int ruleId = Integer.parseInt(rule.id);

		// Collapses runs of spaces to one space and writes the result back into the loaded rule
		// object.
		rule.text = rule.text.replaceAll(" +", " ");
		String findingName = "Rule " + ruleId + ": " + rule.text;
		String findingDescription = rule.commentary + " (PC-lint rule " + ruleId + ")";

		FindingDescriptor finding = new FindingDescriptor(findingName, EAnalysisTool.PC_LINT, EnumSet.of(ELanguage.CPP,
				ELanguage.C), determineColor(ruleId), findingDescription);
		finding.setPropertyDescription("Rule ID", "The PC-lint rule ID");
		registerFinding(finding, getGroup(determineGroupName(ruleId)), rule.id);
	}

	/**
	 * Example: 1550 is a C++ rule, becomes 550 and yields "PC-lint warnings (C++)". 1000 fails the
	 * exclusive bounds of isCppRule, stays a C rule and falls through to "PC-lint notes (C)".
	 */
	private static String determineGroupName(int ruleId) {
		String language = " (C)";

		if (isCppRule(ruleId)) {
			ruleId -= 1000;
			language = " (C++)";
		}

		if (ruleId < 200) {
			return "PC-lint syntax errors" + language;
		}
		if (ruleId < 300) {
			return "PC-lint internal errors" + language;
		}
		if (ruleId < 400) {
			return "PC-lint fatal errors" + language;
		}
		if (ruleId < 700) {
			return "PC-lint warnings" + language;
		}
		if (ruleId < 900) {
			return "PC-lint informational" + language;
		}
		return "PC-lint notes" + language;
	}

	/**
	 * Below 400 is red, 400 to 699 is yellow, and 700 or above is off. For example, C++ rule 1300
	 * becomes 300 and is red.
	 */
	private static EFindingEnablement determineColor(int ruleId) {
		if (isCppRule(ruleId)) {
			// C++ rule => normalize
			ruleId -= 1000;
		}

		if (ruleId < 400) {
			return EFindingEnablement.RED;
		}
		if (ruleId < 700) {
			return EFindingEnablement.YELLOW;
		}
		return EFindingEnablement.OFF;
	}

	private static boolean isCppRule(int ruleId) {
		return ruleId > 1000 && ruleId < 2000;
	}

	/** {@inheritDoc} */
	@Override
	protected String determineQualityIndicator(String groupName) {
		// Only the error and warning groups get a quality indicator; all other groups get none.
		if (groupName.contains("error") || groupName.contains("warn")) {
			return super.determineQualityIndicator(groupName);
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The presence of either C or C++ in the language set is enough to continue.
		if (Stream.of(ELanguage.CPP, ELanguage.C).noneMatch(languages::contains)) {
			return;
		}

		if (!tools.contains(EAnalysisTool.PC_LINT)) {
			return;
		}

		super.registerQualityIndicators(template, languages, tools);
	}

	/**
	 * Returns the name of the executable to call PC-lint.
	 */
	public static String getFallbackPCLintExecutable() {
		return SystemUtils.isWindows() ? "lint-nt.exe" : "gcclint";
	}

	private static PCLintRule[] loadRules() throws SolmeRioException {
		String content = Resource.of(PCLintConfiguration.class, PC_LINT_RULES_FILE).getContent();
		// Deserialization raises a SolmeRioException on null content. The constructor wraps it into
		// a ProjectConfigurationException.
		return JsonUtils.deserializeFromJsonWithNullCheck(content, PCLintRule[].class);
	}

	/**
	 * Fields mirror the upper-case JSON keys. The ID arrives as a string and is parsed only in
	 * registerRuleAsFinding.
	 */
	private static final class PCLintRule {

		@JsonProperty("TEXT")
		public String text;

		@JsonProperty("ID")
		public String id;

		@JsonProperty("COMMENTARY")
		public String commentary;
	}
}
