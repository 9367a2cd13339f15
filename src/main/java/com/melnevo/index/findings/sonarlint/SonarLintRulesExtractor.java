/*
 * Regenerates the SonarLint check-mappings TSV in the source tree to match the rules of the given
 * engine. execute loads the bundled mappings into a map keyed by SonarLint rule ID and drops rules
 * the engine no longer knows. It replaces entries whose readable name differs from the engine's
 * name-plus-key form, adds placeholder mappings for engine rules the message manager cannot map,
 * and writes all values back sorted by rule ID. Two static helpers also work on their own. One
 * lists the unmapped rules of any engine. The other builds a map from deprecated rule keys to
 * current ones, using an engine it takes from SonarLintRunner and hands back afterwards.
 */
package com.melnevo.index.findings.sonarlint;

import com.melnevo.index.configuration.tools.Rule;
import com.melnevo.index.configuration.tools.SonarLintConfiguration;
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;

import eu.galriro.check.framework.core.option.ToolCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.resources.Resource;
import org.sonar.api.rule.RuleKey;
import org.sonarsource.sonarlint.core.client.api.common.RuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;
import org.sonarsource.sonarlint.core.container.standalone.rule.StandaloneRule;

public class SonarLintRulesExtractor {

	/**
	 * Every lookup in the instance methods goes to this engine.
	 */
	private final StandaloneSonarLintEngine engine;

	/**
	 * {@link Logger}.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Relative to the working directory. This file is overwritten, while the input is read from
	 * the classpath copy.
	 */
	private static final File SONAR_LINT_CHECK_MAPPINGS = new File(
			"engine/com.melnevo.index/class-resources/com/melnevo/index/configuration/tools/message/sonarlint/check-mappings.tsv");

	public SonarLintRulesExtractor(StandaloneSonarLintEngine engine) {
		this.engine = engine;
	}

	/** Entry method. */
	public void execute() throws SolmeRioException, IOException {
		Map<String, CheckMapping> existingRules = getExistingSonarLintRulesBySonarID();
		Map<String, CheckMapping> deletedRules = determineRemovedRules(existingRules);
		// Deleted rules are removed by key from the same map that is later written out.
		existingRules.keySet().removeAll(deletedRules.keySet());
		Map<String, CheckMapping> renamedRules = determineRenamedRules(existingRules);
		// putAll replaces the old entries under the same IDs. The replacements keep their
		// category, group and default enablement.
		existingRules.putAll(renamedRules);
		Map<String, CheckMapping> missingCheckMappings = determineUncategorizedSonarLintRules(engine);
		// New rules are detected through the message manager's mappings, not through
		// existingRules, so this step depends on what that manager has loaded.
		existingRules.putAll(missingCheckMappings);

		ToolCheckOptionTSVUtils.writeToFile(SONAR_LINT_CHECK_MAPPINGS, existingRules.values().stream().toList());
		LOGGER.info("New mappings TSV file has been written to " + SONAR_LINT_CHECK_MAPPINGS);
	}

	private static Map<String, CheckMapping> getExistingSonarLintRulesBySonarID() {
		Resource mappingsFile = Resource.of(SonarLintConfiguration.class, "message/sonarlint/check-mappings.tsv");
		// The TreeMap copy keeps the written file sorted by rule ID, whatever order the reader's
		// map has.
		return new TreeMap<>(CheckMapping.readMappingsFromTsv(mappingsFile, true, true));
	}

	public static Map<String, CheckMapping> determineUncategorizedSonarLintRules(StandaloneSonarLintEngine engine) {
		List<Rule> availableRules = getAvailableSonarLintRules(engine);
		Map<String, CheckMapping> uncategorizedRules = new TreeMap<>();
		for (Rule rule : availableRules) {
			CheckMapping mapping = SonarLintMessageManager.getInstance().getCheckMappingBySonarRuleKey(rule.id);
			if (mapping == null) {
				CheckMapping newMapping = new CheckMapping(rule.id, rule.message, "TODO", "TODO", null);
				uncategorizedRules.put(rule.id, newMapping);
			}
		}

		return uncategorizedRules;
	}

	private Map<String, CheckMapping> determineRemovedRules(Map<String, CheckMapping> existingRules) {
		Map<String, CheckMapping> removedRules = new TreeMap<>();
		for (String sonarID : existingRules.keySet()) {
			Optional<StandaloneRuleDetails> ruleDetails = engine.getRuleDetails(sonarID);
			// A rule counts as removed only when the engine has no details for its ID.
			if (ruleDetails.isEmpty()) {
				removedRules.put(sonarID, existingRules.get(sonarID));
				LOGGER.warn(
						"Rule " + sonarID + " is no longer supported by SonarLint. Please verify this manually and write a migration.");
			}
		}
		return removedRules;
	}

	private Map<String, CheckMapping> determineRenamedRules(Map<String, CheckMapping> existingRules) {
		Map<String, CheckMapping> renamedRules = new TreeMap<>();
		for (String sonarID : existingRules.keySet()) {
			Optional<StandaloneRuleDetails> ruleDetails = engine.getRuleDetails(sonarID);
			if (ruleDetails.isPresent()) {
				CheckMapping oldMapping = existingRules.get(sonarID);
				// The expected name uses the same format as createRule. For example, name Foo and
				// key k1 give Foo (k1). Only a mismatch produces a replacement mapping.
				String newName = ruleDetails.get().getName() + " (" + ruleDetails.get().getKey() + ")";
				if (!oldMapping.readableCheckName.equals(newName)) {
					CheckMapping renamedRule = new CheckMapping(sonarID, newName, oldMapping.category,
							oldMapping.group, oldMapping.defaultEnablement);
					renamedRules.put(sonarID, renamedRule);
				}
			}
		}
		return renamedRules;
	}

	private static @NonNull List<Rule> getAvailableSonarLintRules(StandaloneSonarLintEngine engine) {
		List<Rule> rules = new ArrayList<>();

		for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
			rules.add(createRule(sonarLintRule));
		}

		return rules;
	}

	private static Rule createRule(RuleDetails sonarLintRule) {
		Rule result = new Rule();
		result.id = sonarLintRule.getKey();
		// This is the same name format that determineRenamedRules compares against.
		result.message = sonarLintRule.getName() + " (" + sonarLintRule.getKey() + ")";
		return result;
	}

	/**
	 * Creates a Mapping with deprecated rule keys as keys, and the current rule key as value
	 */
	public static Map<String, String> getDeprecatedRuleKeysMapping() throws SolmeRioException {
		// If two rules list the same deprecated key, the rule visited later overwrites the earlier
		// entry.
		Map<String, String> mapping = new HashMap<>();
		try {
			// The engine comes from SonarLintRunner and is handed back once all rules have been
			// scanned.
			StandaloneSonarLintEngine engine = SonarLintRunner.createEngine();
			for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
				// Only StandaloneRule instances expose deprecated keys, so other RuleDetails are
				// skipped.
				if (sonarLintRule instanceof StandaloneRule) {
					addDeprecatedRules(mapping, (StandaloneRule) sonarLintRule);
				}
			}
			SonarLintRunner.returnEngine(engine);
		} catch (IOException e) {
			// An IOException from the runner calls is wrapped so that callers only deal with
			// SolmeRioException.
			throw new SolmeRioException(e);
		}
		return mapping;
	}

	private static void addDeprecatedRules(Map<String, String> mapping, StandaloneRule sonarLintRule) {
		for (RuleKey deprecatedKey : sonarLintRule.getDeprecatedKeys()) {
			// Each deprecated key maps to the current key. For example, rule k2 with deprecated
			// key k1 adds k1 mapped to k2.
			mapping.put(deprecatedKey.toString(), sonarLintRule.getKey());
		}
	}

}
