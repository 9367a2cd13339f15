package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A Roslyn error log (SARIF, as written by the C#/VB compilers with <code>/errorlog</code>): the
 * analysis runs with their results.
 */
public class RoslynReport {

	/** The runs of the report. */
	@JsonProperty("runs")
	private List<RoslynAnalysisToolRun> runs;

	/** Returns the runs or <code>null</code> if the report has none. */
	public List<RoslynAnalysisToolRun> getRuns() {
		return runs;
	}
}
