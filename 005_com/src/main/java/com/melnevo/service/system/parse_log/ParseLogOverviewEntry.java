package com.melnevo.service.system.parse_log;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Provides an overview of the projects parse log, denoting whether there are
 * parsing problems in a project (or not).
 */
public class ParseLogOverviewEntry {

	/** The project name. */
	@JsonProperty("projectName")
	private final String projectName;

	/** If there have been parsing problems or not. */
	@JsonProperty("hasParsingProblems")
	private final boolean hasParsingProblems;

	/** Creates a new {@link ParseLogOverviewEntry}. */
	public ParseLogOverviewEntry(String projectName, boolean hasParsingProblems) {
		// The name is stored exactly as the caller gives it. ParseLogOverviewService passes the
		// alias, not the resolved project id.
		this.projectName = projectName;
		this.hasParsingProblems = hasParsingProblems;
	}

	/** Returns the project name. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns if there have been parsing problems for this entries project. */
	public boolean hasParsingProblems() {
		return hasParsingProblems;
	}

}
