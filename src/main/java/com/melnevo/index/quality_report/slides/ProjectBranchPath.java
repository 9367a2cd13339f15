/*
 * Holds a project, a path within it and an optional branch. Jackson reads and writes the three
 * values under the property names defined below. Two instances with the same three values are
 * equal and hash alike, so either can stand for the other as a map key or set member.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A path within a branch of a project in Melnevo.
 * <p>
 * Immutable.
 */
@ExportToJavaScript
public class ProjectBranchPath implements Serializable {

	/**
	 * Each name is used both on the field and on the matching creator parameter. Changing one
	 * string therefore renames the JSON property for reading and for writing at the same time.
	 */
	private static final String PROPERTY_PROJECT = "projectOrAlias";
	private static final String PROPERTY_PATH = "path";
	private static final String PROPERTY_BRANCH = "branch";

	/** Uuid or Melnevo project name. */
	@JsonProperty(PROPERTY_PROJECT)
	private final String projectOrAlias;

	/** Path within the project and branch. */
	@JsonProperty(PROPERTY_PATH)
	private final String path;

	/** Branch name; default branch if null. */
	@JsonProperty(PROPERTY_BRANCH)
	@Nullable
	private final String branch;

	@JsonCreator
	public ProjectBranchPath(@JsonProperty(PROPERTY_PROJECT) String projectOrAlias,
			@JsonProperty(PROPERTY_PATH) String path, @Nullable @JsonProperty(PROPERTY_BRANCH) String branch) {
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

	/**
	 * Hashes exactly the three fields that equals compares, a null branch included, so equal
	 * instances always produce the same hash.
	 */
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
