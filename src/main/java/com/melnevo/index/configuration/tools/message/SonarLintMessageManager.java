/*
 * Loads the SonarLint check mappings from a TSV resource once, on first use, and derives two
 * lookups from them: rule key to check mapping, and finding group to quality-indicator category.
 * The rule language is worked out separately and statically, from the prefix of the rule id alone.
 */
package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.SonarLintCsConfiguration;

import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.resources.Resource;

/** The message manager for the SonarLint findings. */
public class SonarLintMessageManager extends TsvMessageManagerBase {

	/** Singleton instance */
	private static SonarLintMessageManager instance;

	/**
	 * Holds the same rule ids as checkMappings, filled once in the constructor.
	 */
	private final Map<String, CheckMapping> checkMappingsBySonarRuleKey = new HashMap<>();

	/** Connects the QI category with the finding groups */
	private final Map<String, String> groupToQualityIndicatorMapping = new HashMap<>();

	/** Creates a new instance. */
	private SonarLintMessageManager() {
		super(Resource.of(SonarLintCsConfiguration.class, "message/sonarlint/check-mappings.tsv"));
		// Relies on checkMappings already being filled when the super constructor returns;
		// otherwise both lookups stay empty.
		readMappingsAndDescriptions();
	}

	/**
	 * Returns the singleton instance.
	 */
	public static synchronized SonarLintMessageManager getInstance() {
		// The method is synchronized, so concurrent first calls still build only one instance.
		if (instance == null) {
			instance = new SonarLintMessageManager();
		}
		return instance;
	}

	/** Reads mappings and descriptions */
	private void readMappingsAndDescriptions() {
		for (String ruleId : checkMappings.keySet()) {
			CheckMapping mapping = checkMappings.get(ruleId);
			// When several mappings share a group, the mapping iterated last decides that group's
			// category.
			groupToQualityIndicatorMapping.put(mapping.group, mapping.category);
			checkMappingsBySonarRuleKey.put(ruleId, mapping);
		}
	}

	@Override
	public String getFindingCategoryName() {
		return null;
	}

	public Map<String, String> getGroupToQualityIndicatorMapping() {
		// Callers get the internal map itself, so changes they make are seen by every user of the
		// singleton.
		return groupToQualityIndicatorMapping;
	}

	/** Returns the {@link ELanguage} for the SonarLint rule. */
	public static ELanguage getRuleLanguage(String ruleId) throws ProjectConfigurationException {
		// For "java:S1481" the split gives ["java", "S1481"] and the result is JAVA; "S1481" or
		// "java:" yields fewer than two parts, because split drops trailing empty strings, and is
		// rejected.
		String[] languageSplit = ruleId.split(":");
		if (languageSplit.length < 2) {
			throw new ProjectConfigurationException("Invalid rule ID provided: " + ruleId);
		}
		ELanguage ruleLanguage;
		String language = languageSplit[0];
		switch (language) {
		case "java":
			ruleLanguage = ELanguage.JAVA;
			break;
		case "kotlin":
			ruleLanguage = ELanguage.KOTLIN;
			break;
		case "php":
			ruleLanguage = ELanguage.PHP;
			break;
		default:
			// Any other prefix, such as "python", fails with an unchecked AssertionError rather
			// than a ProjectConfigurationException.
			throw new AssertionError("Unsupported language " + language + "! Please define the mapping above.");
		}
		return ruleLanguage;
	}

	/** Returns the check mapping for the given SonarLint rule key. */
	public CheckMapping getCheckMappingBySonarRuleKey(String sonarRuleKey) {
		// Returns null for a key with no mapping.
		return checkMappingsBySonarRuleKey.get(sonarRuleKey);
	}

}
