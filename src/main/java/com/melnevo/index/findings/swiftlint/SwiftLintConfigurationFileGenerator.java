/*
 * Builds the text of a SwiftLint YAML configuration from four parallel step parameter lists. The
 * enabled checks go under only_rules. Each dotted option id is split into a check id and nested
 * keys, and its value is converted by the type at the same index before being placed into the
 * nested maps of yamlRoot. generateSwiftLintConfiguration fills yamlRoot and dumps it in block
 * style with SnakeYAML.
 */
package com.melnevo.index.findings.swiftlint;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class SwiftLintConfigurationFileGenerator {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	private final List<String> selectedChecks;

	private final List<String> selectedOptions;

	private final List<String> checkOptionValues;

	private final List<String> checkOptionTypes;

	/**
	 * Insertion-ordered map that becomes the YAML document: only_rules comes first, then one entry
	 * per check id in the order the ids are first seen.
	 */
	private final Map<String, Object> yamlRoot = new LinkedHashMap<>();

	public SwiftLintConfigurationFileGenerator(
			List<String> selectedChecks,
			List<String> selectedOptions,
			List<String> checkOptionValues,
			List<String> checkOptionTypes) {
		this.selectedChecks = selectedChecks;
		this.selectedOptions = selectedOptions;
		this.checkOptionValues = checkOptionValues;
		this.checkOptionTypes = checkOptionTypes;
	}

	public String generateSwiftLintConfiguration() {
		// The list itself is stored, so SnakeYAML writes it as a block sequence of rule ids.
		yamlRoot.put("only_rules", selectedChecks);
		for (int optionIndex = 0; optionIndex < selectedOptions.size(); optionIndex++) {
			addCheckYamlEntry(optionIndex);
		}
		Yaml yaml = initializeYaml();
		return yaml.dump(yamlRoot);
	}

	private static Yaml initializeYaml() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setIndentWithIndicator(true);
		options.setIndicatorIndent(2);
		return new Yaml(options);
	}

	/**
	 * Adds the relevant entry to the yaml file.
	 * <br>
	 * Once a check configuration has multiple values, it will be similar to the following in yaml: <br/>
	 * <pre>
	 * check_id:
	 *   entry1:
	 *     subentry1: "a"
	 *     subentry2: "b"
	 *   entry2: 1
	 * </pre>
	 */
	private void addCheckYamlEntry(int optionIndex) {
		// For line_length.warning with value 120 and type Integer, checkId is line_length and
		// optionId is warning; the loop's single pass overwrites the placeholder and yields
		// line_length: {warning: 120}.
		List<String> separatedOptionId = getSeparatedOptionId(optionIndex);
		String checkId = separatedOptionId.get(0);
		String optionId = separatedOptionId.get(1);

		Map<String, Object> checkOptionsByOptionId = getCheckRootEntry(checkId);
		// The empty placeholder is what a three-part id writes into: for a.b.c the second pass
		// fetches it and produces a: {b: {c: value}}.
		checkOptionsByOptionId.putIfAbsent(optionId, new LinkedHashMap<>());
		Map<String, Object> currentEntry = checkOptionsByOptionId;

		String lastKey = optionId;
		for (int idIndex = 1; idIndex < separatedOptionId.size(); idIndex++) {
			String key = separatedOptionId.get(idIndex);
			if (idIndex > 1) {
				currentEntry = uncheckedCast(checkOptionsByOptionId.getOrDefault(lastKey, new LinkedHashMap<>()));
			}
			if (idIndex == separatedOptionId.size() - 1) {
				insertValue(currentEntry, key, checkOptionValues.get(optionIndex), checkOptionTypes.get(optionIndex));
			}

			lastKey = key;
		}
		// Putting the same map again keeps its position, so several options of one check merge
		// under a single key.
		yamlRoot.put(checkId, checkOptionsByOptionId);
	}

	private Map<String, Object> getCheckRootEntry(String checkId) {
		// Returns the existing map for a check already seen, so later options add to it; a new map
		// is attached only by the put at the end of addCheckYamlEntry.
		return uncheckedCast(yamlRoot.getOrDefault(checkId, new LinkedHashMap<>()));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Map<String, Object> uncheckedCast(Object object) {
		// Any non-map value at the key ends in the AssertionError below, for example a check id of
		// only_rules, whose value is the list of checks.
		if (object instanceof Map) {
			return (Map) object;
		}
		// CCSMAssert.fail returns nothing, so the failure is thrown here directly.
		throw new AssertionError(
				"SwiftLint configuration file could not be created.");
	}

	private static void insertValue(Map<String, Object> currentEntry, String optionId, String value, String valueType) {
		// An Integer value that does not parse throws NumberFormatException, Boolean.valueOf gives
		// false for anything but "true" in any letter case, and List splits the value with
		// parseMultiValueStringToList.
		switch (valueType) {
		case "List":
			List<String> values = CollectionUtils.parseMultiValueStringToList(value);
			currentEntry.put(optionId, values);
			break;
		case "Integer":
			currentEntry.put(optionId, Integer.parseInt(value));
			break;
		case "Boolean":
			currentEntry.put(optionId, Boolean.valueOf(value));
			break;
		case "String":
			currentEntry.put(optionId, value);
			break;
		default:
			// An unknown type writes nothing, so for a two-part id the empty placeholder map stays
			// in the output.
			LOGGER.error("Unknown type " + valueType + "for swiftlint option " + optionId);
		}
	}

	private List<String> getSeparatedOptionId(int optionIndex) {
		String optionId = selectedOptions.get(optionIndex);
		return StringUtils.splitToList(optionId, "\\.");
	}

}
