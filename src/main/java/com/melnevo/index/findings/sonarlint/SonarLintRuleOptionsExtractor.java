/*
 * Regenerates the SonarLint check-options TSV in the source tree so it matches the rule parameters
 * that the given engine currently exposes. execute loads the bundled TSV into a sorted map keyed
 * by fully qualified option ID. It then drops options whose rule or parameter the engine no longer
 * knows, adds engine parameters that are not yet present, and rewrites the file with a header row.
 * All steps mutate that one map in place. Existing rows keep their text; only new rows are built
 * from engine details.
 */
package com.melnevo.index.findings.sonarlint;

import com.melnevo.index.configuration.tools.SonarLintConfiguration;

import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.option.ToolCheckOptionTSVUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleParam;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleParamType;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;

public class SonarLintRuleOptionsExtractor {

	/**
	 * Source of rule and parameter details. Every comparison in this class is made against this
	 * engine's rule set.
	 */
	private final StandaloneSonarLintEngine engine;

	/**
	 * {@link Logger}.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The header row
	 */
	private static final String TSV_OPTIONS_HEADER_ROW = "Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value";

	/**
	 * The path is relative to the working directory, so the write only reaches the bundled
	 * resource when the tool runs from the directory that contains engine/.
	 */
	private static final File SONAR_LINT_CHECK_OPTIONS = new File(
			"engine/com.melnevo.index/class-resources/com/melnevo/index/configuration/tools/message/sonarlint/check-options.tsv");

	public SonarLintRuleOptionsExtractor(StandaloneSonarLintEngine engine) {
		this.engine = engine;
	}

	/** Entry method. */
	public void execute() throws SolmeRioException, IOException {
		// Reads the classpath copy, not the file at SONAR_LINT_CHECK_OPTIONS, so the output is
		// based on the built resource.
		Map<String, ToolCheckOption> existingOptions = getExistingSonarLintOptionsBySonarRuleID();
		Map<String, ToolCheckOption> deletedOptions = determineRemovedOptions(existingOptions);
		// Removing by key keeps the same TreeMap instance, which then receives the additions.
		existingOptions.keySet().removeAll(deletedOptions.keySet());
		addNewCheckOptions(existingOptions);
		regenerateCheckOptionsFile(existingOptions);
	}

	private static void regenerateCheckOptionsFile(Map<String, ToolCheckOption> options) throws IOException {
		List<String> checkOptions = new ArrayList<>();
		checkOptions.add(TSV_OPTIONS_HEADER_ROW);
		// The header row comes first, and the rows follow in map order, which the TreeMap sorts by
		// fully qualified ID.
		for (ToolCheckOption option : options.values()) {
			checkOptions.add(writeLine(option));
		}

		FileSystemUtils.writeLines(SONAR_LINT_CHECK_OPTIONS, checkOptions);
		LOGGER.info("New options TSV file has been written to " + SONAR_LINT_CHECK_OPTIONS);
	}

	private static TreeMap<String, ToolCheckOption> getExistingSonarLintOptionsBySonarRuleID() {
		Resource optionsFile = Resource.of(SonarLintConfiguration.class, "message/sonarlint/check-options.tsv");
		List<ToolCheckOption> toolCheckOptions = ToolCheckOptionTSVUtils.readToolOptionsFromTsv(optionsFile);
		Map<String, ToolCheckOption> toolCheckOptionsByCheckID = toolCheckOptions.stream()
				.collect(Collectors.toMap(t -> t.fullQualifiedID, Function.identity()));
		return new TreeMap<>(toolCheckOptionsByCheckID);
	}

	private Map<String, ToolCheckOption> determineRemovedOptions(Map<String, ToolCheckOption> existingOptions) {
		Map<String, ToolCheckOption> removedOptions = new TreeMap<>();
		for (ToolCheckOption option : existingOptions.values()) {
			// Rules are looked up by check ID. An option is dropped when its rule is gone, or when
			// the rule's parameter keys no longer include its option ID.
			Optional<StandaloneRuleDetails> ruleDetails = engine.getRuleDetails(option.checkId);
			if (ruleDetails.isEmpty()) {
				removedOptions.put(option.fullQualifiedID, option);
			} else {
				Set<String> paramIds = ruleDetails.get().paramDetails().stream().map(StandaloneRuleParam::key)
						.collect(Collectors.toSet());
				if (!paramIds.contains(option.optionId)) {
					removedOptions.put(option.fullQualifiedID, option);
					// Only a vanished parameter is logged. A vanished rule is dropped without a
					// warning.
					LOGGER.warn(
							"Option " + option.optionId + " of rule " + option.checkId + " is no longer supported by SonarLint. Please verify this manually and write a migration.");
				}
			}
		}
		return removedOptions;
	}

	private void addNewCheckOptions(Map<String, ToolCheckOption> availableOptions) {
		engine.getAllRuleDetails().forEach(rule -> {
			rule.paramDetails().forEach(param -> {
				ToolCheckOption option = buildCheckOption(rule, param);
				// putIfAbsent keeps the existing row for a known ID, so edited names, descriptions
				// and defaults survive. Only parameters not seen before are added.
				availableOptions.putIfAbsent(option.fullQualifiedID, option);
			});
		});
	}

	private static ToolCheckOption buildCheckOption(StandaloneRuleDetails rule, StandaloneRuleParam param) {
		EToolCheckOptionType type = parseType(param.type());
		// The readable name is the parameter name followed by the rule key. For example, parameter
		// max of rule k1 gives max (k1).
		String name = param.name() + " (" + rule.getKey() + ")";
		// A null description from the engine becomes an empty string, so the TSV cell does not
		// read null.
		String description = StringUtils.emptyIfNull(param.description());
		return new ToolCheckOption(rule.getKey(), param.key(), name, description, type, param.defaultValue());
	}

	private static EToolCheckOptionType parseType(StandaloneRuleParamType sonarLintType) {
		// TEXT is mapped explicitly to multiline strings. Every other type is matched to an option
		// type by constant name, ignoring case.
		if (sonarLintType == StandaloneRuleParamType.TEXT) {
			return EToolCheckOptionType.MULTILINE_STRING;
		}
		return EnumUtils.valueOfIgnoreCase(EToolCheckOptionType.class, sonarLintType.toString());
	}

	private static String writeLine(ToolCheckOption option) {
		// The option column is the part after the '#' separator of the qualified ID. For example,
		// a#b yields b.
		String optionId = StringUtils.getLastPart(option.fullQualifiedID, "#");
		// Columns follow the header order, and a null default value becomes an empty cell.
		return option.checkId + "\t" + optionId + "\t" + option.getReadableName() + "\t"
				+ option.getDescription() + "\t" + option.type + "\t" + StringUtils.emptyIfNull(option.defaultValue);
	}
}
