package com.melnevo.service.dashboard;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.project.ProjectsState;

import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Projects information of {@link PerspectiveContext}. */
@ExportToJavaScript
public class PerspectiveContextProjectsInfo {

    /** Property name for projects. */
    private static final String PROJECTS_PROPERTY = "projects";

    /** Property name for projects info. */
    private static final String PROJECTS_INFO_PROPERTY = "projectsInfo";

    /** Property name for initial projects. */
    private static final String INITIAL_PROJECTS_PROPERTY = "initialProjects";

    /**
     * Sorted list of the project ids from the projects state.
     */
    @JsonProperty(PROJECTS_PROPERTY)
    public final List<String> projects;

    /**
     * List of the global project information, sorted case-insensitively by name.
     */
    @JsonProperty(PROJECTS_INFO_PROPERTY)
    public final List<ProjectInfo> projectsInfo;

    /**
     * List of the initial project IDs from the projects state.
     */
    @JsonProperty(INITIAL_PROJECTS_PROPERTY)
    public final List<String> initialProjects;

    public PerspectiveContextProjectsInfo(List<ProjectInfo> projectsInfo,
                                          ProjectsState projectsState) {
        this.projectsInfo = projectsInfo;
        // sort case-insensitively by project name
        projectsInfo.sort(Comparator.comparing(projectInfo -> projectInfo.getName().toLowerCase()));
        // This changes the caller's ProjectInfo objects too, because their descriptions are set to
        // null. It must run after projectsInfo is assigned.
        clearProjectDescriptions();
        // Project ids are sorted in natural (case-sensitive) order. This differs from the
        // case-insensitive order used for projectsInfo.
        this.projects = CollectionUtils.sort(projectsState.getProjects());
        this.initialProjects = projectsState.getInitialProjects();
    }

    /**
     * Concrete JsonCreator constructor used by Jackson for unmarshalling.
     */
    @JsonCreator
    public PerspectiveContextProjectsInfo(
            @JsonProperty(PROJECTS_PROPERTY) List<String> projects,
            @JsonProperty(PROJECTS_INFO_PROPERTY) List<ProjectInfo> projectsInfo,
            @JsonProperty(INITIAL_PROJECTS_PROPERTY) List<String> initialProjects
    ) {
        // The lists are kept exactly as deserialized; they are not sorted and descriptions are not
        // cleared.
        this.projects = projects;
        this.projectsInfo = projectsInfo;
        this.initialProjects = initialProjects;
    }

    /**
     * Removes the descriptions from the {@link ProjectInfo}s, so they are not included in the
     * perspective.
     */
    private void clearProjectDescriptions() {
        this.projectsInfo.forEach(info -> info.setDescription(null));
    }

}
