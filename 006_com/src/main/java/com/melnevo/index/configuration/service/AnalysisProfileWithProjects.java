package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.shared.ProjectInfo;

/**
 * Supplement data sent to the client in addition to an {@link AnalysisProfile} to
 * communicate which projects reference this particular {@link AnalysisProfile}.
 */
public class AnalysisProfileWithProjects extends AnalysisProfileWithProjectsBase {

    /** The referenced {@link AnalysisProfile} */
    @JsonProperty("analysisProfile")
    private final AnalysisProfile analysisProfile;

    /** Constructor */
    public AnalysisProfileWithProjects(AnalysisProfile analysisProfile, Collection<ProjectInfo> referencedProjectsInfos,
            boolean projectsMissingBecauseOfPermissions) {
        // Projects the caller may not see are left out of the list, and the flag tells the client
        // that the list is incomplete.
        super(referencedProjectsInfos,projectsMissingBecauseOfPermissions);
        this.analysisProfile = analysisProfile;
    }

    /**
     * The field is private, so this getter gives server code access, while Jackson still
     * serializes the field through its annotation.
     */
    public AnalysisProfile getAnalysisProfile() {
        return analysisProfile;
    }

}
