package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A result object for requests concerning the analysis profiles in project configurations.
 */
@ExportToJavaScript
public abstract class AnalysisProfileWithProjectsBase {

	/**
	 * List of referenced projects.
	 */
	@JsonProperty("referencedProjects")
	private final List<ProjectInfo> referencedProjects;

	/**
	 * Indicates whether projects have been omitted from the list because of per-project permissions or not.
	 */
	@JsonProperty("projectsMissingBecauseOfPermissions")
	private boolean projectsMissingBecauseOfPermissions;

	/**
	 * Public constructor for this POJO.
	 */
	public AnalysisProfileWithProjectsBase(Collection<ProjectInfo> referencedProjects,
			boolean projectsMissingBecauseOfPermissions) {
		// Copies the given collection, so later changes to the caller's collection do not affect
		// this result. A null collection fails here.
		this.referencedProjects = new ArrayList<>(referencedProjects);
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}

	/** Returns the referencedProjects */
	public List<ProjectInfo> getReferencedProjects() {
		return referencedProjects;
	}

	/**
	 * Returns {@code true}, if this result object contains only a partial list of the projects using the configuration
	 * object and some projects were omitted because of per-project permissions.
	 */
	public boolean areProjectsMissingBecauseOfPermissions() {
		return projectsMissingBecauseOfPermissions;
	}

	/**
	 * Setter for projectsMissingBecauseOfPermissions.
	 */
	public void setProjectsMissingBecauseOfPermissions(boolean projectsMissingBecauseOfPermissions) {
		// Mutable, unlike the project list, so the flag can be set after construction once
		// permission filtering has dropped projects.
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}

}
