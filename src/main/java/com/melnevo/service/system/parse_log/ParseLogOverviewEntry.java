package com.melnevo.service.system.parse_log;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * An entry containing information about a melnevo project, containing its name and alias, as well as whether there are
 * entries in its {@link ParseLogIndex}.
 */
@ExportToJavaScript
public class ParseLogOverviewEntry {

	@JsonProperty(value = "projectName")
	private final String projectName;

	@JsonProperty(value = "projectId")
	private final String projectId;

	/**
	 * Null when the project has no alias; the constructor passes it through unchecked.
	 */
	@Nullable
	@JsonProperty(value = "projectAlias")
	private final String projectAlias;

	/**
	 * True when the project's parse log index has any entries at all; no severity or count is
	 * carried.
	 */
	@JsonProperty(value = "hasParsingProblems")
	private final boolean hasParsingProblems;

	/**
	 * Creates the entry.
	 */
	public ParseLogOverviewEntry(String projectName, String projectId, String projectAlias,
			boolean hasParsingProblems) {
		this.projectName = projectName;
		this.projectId = projectId;
		this.projectAlias = projectAlias;
		this.hasParsingProblems = hasParsingProblems;
	}

	public String getProjectName() {
		return projectName;
	}

	public boolean hasParsingProblems() {
		return hasParsingProblems;
	}

}
