package com.melnevo.service.system.parse_log;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Contains the overview of a single project parsing log.
 */
@ExportToJavaScript
public class ParseLogOverviewEntry {

	/**
	 * The name of the project
	 */
	@JsonProperty("projectName")
	private final String projectName;

	/**
	 * Whether the project had parsing problems
	 */
	@JsonProperty("hasParsingProblems")
	private final boolean hasParsingProblems;

	/**
	 * Takes the project name as given and stores it unchecked, so a null name is kept and
	 * serialized as is.
	 */
	public ParseLogOverviewEntry(String projectName, boolean hasParsingProblems) {
		this.projectName = projectName;
		this.hasParsingProblems = hasParsingProblems;
	}

	/**
	 * Returns the name of the project
	 */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * Whether the project had parsing problems
	 */
	public boolean hasParsingProblems() {
		// This value is fixed at construction, since the field is final and has no setter.
		return hasParsingProblems;
	}
}
