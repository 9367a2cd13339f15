/*
 * Holds a final project-or-alias, path and optional branch, which slide parameters use to pick
 * what a slide reports on. Jackson writes and reads it under three property names kept in
 * constants. Equality and hashing both cover all three fields, and two null values count as equal.
 * So instances naming the same target match when used in sets or as map keys.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A POJO containing project, branch and path information
 */
@ExportToJavaScript
public class ProjectBranchPath implements Serializable {

	/**
	 * The constructor parameters and the field annotations both use these constants, so the names
	 * written out are the names read back in.
	 */
	private static final String PROPERTY_PROJECT = "projectOrAlias";
	private static final String PROPERTY_PATH = "path";
	private static final String PROPERTY_BRANCH = "branch";

	/**
	 * Project (can either be Melnevo project ID or alias).
	 */
	@JsonProperty(PROPERTY_PROJECT)
	private final String projectOrAlias;

	/**
	 * The path inside the Melnevo project.
	 */
	@JsonProperty(PROPERTY_PATH)
	private final String path;

	/**
	 * Branch, may be null.
	 */
	@JsonProperty(PROPERTY_BRANCH)
	@Nullable
	private final String branch;

	/**
	 * Constructor
	 */
	@JsonCreator
	public ProjectBranchPath(@JsonProperty(PROPERTY_PROJECT) String projectOrAlias,
			@JsonProperty(PROPERTY_PATH) String path, @JsonProperty(PROPERTY_BRANCH) String branch) {
		this.projectOrAlias = projectOrAlias;
		this.path = path;
		this.branch = branch;
	}

	public String getProjectOrAlias() {
		return projectOrAlias;
	}

	public String getPath() {
		return path;
	}

	@Nullable
	public String getBranch() {
		return branch;
	}

	@Override
	public int hashCode() {
		return Objects.hash(projectOrAlias, path, branch);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ProjectBranchPath)) {
			return false;
		}

		ProjectBranchPath other = (ProjectBranchPath) obj;
		return Objects.equals(projectOrAlias, other.projectOrAlias) && Objects.equals(path, other.path)
				&& Objects.equals(branch, other.branch);
	}
}
