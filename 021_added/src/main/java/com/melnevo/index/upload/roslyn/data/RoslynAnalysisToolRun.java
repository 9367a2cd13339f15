package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One run of an analysis tool in a Roslyn error log: the tool and its results. */
public class RoslynAnalysisToolRun {

	/** The tool that produced the results. */
	@JsonProperty("tool")
	private Tool tool;

	/** The results of the run. */
	@JsonProperty("results")
	private List<RoslynResult> results;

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
		private String name;

		/** The tool driver with its name (SARIF 2). */
		@JsonProperty("driver")
		private Map<String, Object> driver;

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
