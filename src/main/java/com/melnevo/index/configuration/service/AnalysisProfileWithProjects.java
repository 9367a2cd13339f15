package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A result object combining an analysis profile with the projects referencing it.
 */
@ExportToJavaScript
public class AnalysisProfileWithProjects extends AnalysisProfileWithProjectsBase {

	/**
	 * The analysis profile.
	 */
	@JsonProperty("analysisProfile")
	private final AnalysisProfile analysisProfile;

	/**
	 * Public constructor for this POJO.
	 */
	public AnalysisProfileWithProjects(AnalysisProfile analysisProfile, Collection<ProjectInfo> referencedProjectsInfos,
			boolean projectsMissingBecauseOfPermissions) {
		// The profile is stored as given; the project list is copied by the base class.
		super(referencedProjectsInfos, projectsMissingBecauseOfPermissions);
		this.analysisProfile = analysisProfile;
	}

	/**
	 * Returns the analysis profile.
	 */
	public AnalysisProfile getAnalysisProfile() {
		return analysisProfile;
	}

}
