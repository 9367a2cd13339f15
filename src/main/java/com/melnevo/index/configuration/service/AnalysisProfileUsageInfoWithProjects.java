package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A result object for requests concerning which analysis profile was used in every
 * project configuration.
 */
@ExportToJavaScript
public class AnalysisProfileUsageInfoWithProjects extends AnalysisProfileWithProjectsBase {

	/**
	 * The name of the analysis profile
	 */
	@JsonProperty("analysisProfileName")
	public final String analysisProfileName;

	/**
	 * Public constructor for this POJO.
	 */
	public AnalysisProfileUsageInfoWithProjects(String analysisProfileName,
			Collection<ProjectInfo> referencedProjectsInfos, boolean projectsMissingBecauseOfPermissions) {
		// The base class copies the project collection into its own list.
		super(referencedProjectsInfos, projectsMissingBecauseOfPermissions);
		this.analysisProfileName = analysisProfileName;
	}

}
