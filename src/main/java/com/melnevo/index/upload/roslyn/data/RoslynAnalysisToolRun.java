package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/** One run of an analysis tool in a Roslyn error log: the tool and its results. */
public class RoslynAnalysisToolRun {

	/** The tool that produced the results. */
	@JsonProperty("tool")
	private @Nullable Tool tool;

	/** The results of the run. */
	@JsonProperty("results")
	private @Nullable List<RoslynResult> results;

	/** The rules by id (SARIF 1; SARIF 2 lists them in the tool driver). */
	@JsonProperty("rules")
	private @Nullable Map<String, RoslynRule> rules;

	/**
	 * Returns the rules described in the run by their id, from the run (SARIF 1) or from the tool driver (SARIF 2).
	 */
	public Map<String, RoslynRule> getRules() {
		Map<String, RoslynRule> rulesById = new LinkedHashMap<>();
		if (rules != null) {
			rules.forEach((ruleId, rule) -> {
				if (rule.getId() == null) {
					rule.setId(ruleId);
				}
				rulesById.put(ruleId, rule);
			});
		}
		for (RoslynRule rule : getTool().getDriverRules()) {
			rulesById.put(rule.getId(), rule);
		}
		return rulesById;
	}

	/** Returns the tool (never <code>null</code>). */
	public Tool getTool() {
		if (tool == null) {
			return new Tool();
		}
		return tool;
	}

	/** Returns the results (empty if the run has none). */
	public List<RoslynResult> getResults() {
		if (results == null) {
			return new ArrayList<>();
		}
		return results;
	}

	/** The analysis tool of a run. */
	public static class Tool {

		/** The tool name (SARIF 1). */
		@JsonProperty("name")
		private @Nullable String name;

		/** The tool driver with its name (SARIF 2). */
		@JsonProperty("driver")
		private @Nullable Map<String, Object> driver;

		/** Returns the rules listed in the tool driver (SARIF 2); empty if there are none. */
		public List<RoslynRule> getDriverRules() {
			List<RoslynRule> driverRules = new ArrayList<>();
			if (driver == null || !(driver.get("rules") instanceof List)) {
				return driverRules;
			}
			ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			for (Object rule : (List<?>) driver.get("rules")) {
				RoslynRule roslynRule = mapper.convertValue(rule, RoslynRule.class);
				if (roslynRule.getId() != null) {
					driverRules.add(roslynRule);
				}
			}
			return driverRules;
		}

		/** Returns the name of the tool or "unknown". */
		public String getName() {
			if (name != null) {
				return name;
			}
			if (driver != null && driver.get("name") != null) {
				return String.valueOf(driver.get("name"));
			}
			return "unknown";
		}
	}
}
