package com.melnevo.service.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The perspective context divided into User-, Projects- and app-specific Context.
 */
@ExportToJavaScript
public class PerspectiveContext {

    /**
     * The user-specific part of the perspective context with user information and
     * associated settings to be used in the perspective.
     */
    @JsonProperty("userInfo")
    public final PerspectiveContextUserInfo userInfo;

    /**
     * The project-specific part of the perspective context containing project information and
     * states necessary for the perspective.
     */
    @JsonProperty("projectsInfo")
    public final PerspectiveContextProjectsInfo projectsInfo;

    /**
     * The app-specific part of the perspective context containing information and settings
     * about the app that is necessary for the perspective.
     */
    @JsonProperty("melnevoInfo")
    public final PerspectiveContextMelnevoInfo melnevoInfo;

    /**
     * The three parts are stored as given, without a null check, and are serialized under the
     * names userInfo, projectsInfo and melnevoInfo.
     */
    public PerspectiveContext(
            PerspectiveContextUserInfo userInfo,
            PerspectiveContextProjectsInfo projectsInfo,
            PerspectiveContextMelnevoInfo melnevoInfo
    ) {
        this.userInfo = userInfo;
        this.projectsInfo = projectsInfo;
        this.melnevoInfo = melnevoInfo;
    }

}
