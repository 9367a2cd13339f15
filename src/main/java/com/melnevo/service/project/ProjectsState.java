/*
 * Serializable snapshot of analysis states, exported for JavaScript. The constructor takes a map
 * from project name to analysis state and keeps a wrapped form of it. It also splits the map's
 * keys into two lists: projects still in INITIAL_ANALYSIS, and all other projects.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Gives information about the state of all analyses */
@ExportToJavaScript
public class ProjectsState {
	/** The projects that are not in their initial analysis */
	@JsonProperty("projects")
	private final List<String> projects;

	/** The projects that are still in the first analysis */
	@JsonProperty("initialProjects")
	private final List<String> initialProjects;

	/**
	 * Analysis state of every project given to the constructor, including the projects in both
	 * lists above.
	 */
	@JsonProperty("projectStates")
	private final UnmodifiableMap<String, EAnalysisState> projectStates;

	/** Constructor */
	public ProjectsState(Map<String, EAnalysisState> projectStates) {
		// The lists below are filled once from the map's keys at construction time, in the map's
		// iteration order.
		this.projectStates = CollectionUtils.asUnmodifiable(projectStates);
		projects = new ArrayList<>();
		initialProjects = new ArrayList<>();
		for (String project : projectStates.keySet()) {
			// Example: {"a": INITIAL_ANALYSIS, "b": any other state} gives initialProjects ["a"]
			// and projects ["b"]; a key mapped to null also ends up in projects.
			if (projectStates.get(project) == EAnalysisState.INITIAL_ANALYSIS) {
				initialProjects.add(project);
			} else {
				projects.add(project);
			}
		}
	}

	/** Getter */
	public UnmodifiableList<String> getProjects() {
		// The caller gets an unmodifiable wrapper instead of the internal list.
		return CollectionUtils.asUnmodifiable(projects);
	}

	/** Getter */
	public UnmodifiableList<String> getInitialProjects() {
		return CollectionUtils.asUnmodifiable(initialProjects);
	}

	/**
	 * Returns the same wrapped map that the constructor stored.
	 */
	public UnmodifiableMap<String, EAnalysisState> getProjectStates() {
		return projectStates;
	}
}
