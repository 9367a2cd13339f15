package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.solmerio.engine.index.shared.ProjectInfo;

/**
 * Supplement data sent to the client to clarify which AnalysisProfile is used by which project.
 *
 */
public class AnalysisProfileUsageInfoWithProjects extends AnalysisProfileWithProjectsBase {

    /** The name of the referenced analysis profile. */
    @JsonProperty("analysisProfileName")
    public final String analysisProfileName;

    /** Constructor */
    public AnalysisProfileUsageInfoWithProjects(String analysisProfileName, Collection<ProjectInfo> referencedProjectsInfos,
            boolean projectsMissingBecauseOfPermissions) {
        // The base class holds the project list and the permissions flag; this subclass adds only
        // the profile name, so no full profile has to be serialized.
        super(referencedProjectsInfos,projectsMissingBecauseOfPermissions);
        this.analysisProfileName = analysisProfileName;
    }
}
