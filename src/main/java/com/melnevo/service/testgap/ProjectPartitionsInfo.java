package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Holds information about a project including its test coverage partitions.
 */
@ExportToJavaScript
public class ProjectPartitionsInfo {

	/** Project alias or ID. Refers to a project on the Melnevo instance where the partitions have been found. */
	@JsonProperty("project")
	public final String projectAliasOrId;

	/**
	 * Test coverage partitions available in the project. May be empty if there are no partitions in the project.
	 */
	@JsonProperty("partitions")
	public final List<String> partitions;

	/**
	 * The list is stored as given, so a caller that later changes it also changes what is
	 * serialized.
	 */
	public ProjectPartitionsInfo(String projectAliasOrId, List<String> partitions) {
		this.projectAliasOrId = projectAliasOrId;
		this.partitions = partitions;
	}

}
