package org.solmerio.engine.index.run;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Class representing the scheduling filter to be transferred to javascript */
@ExportToJavaScript
public class ProjectSchedulingFilter implements Serializable {

	/** Version used for java object serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Specifies which class of projects should be scheduled. Defaults to
	 * {@link ESchedulingMode#ALL}.
	 */
	@JsonProperty("schedulingMode")
	@ExportAsType("string")
	private ESchedulingMode schedulingMode = ESchedulingMode.ALL;

	/** The set of paused projects. */
	@JsonProperty("pausedProjects")
	private final Set<String> pausedProjects = new HashSet<>();

	/** Sets the scheduling mode */
	public void setSchedulingMode(ESchedulingMode schedulingMode) {
		this.schedulingMode = schedulingMode;
	}

	/** Pauses the given project */
	public void pauseProject(String projectName) {
		pausedProjects.add(projectName);
	}

	/** Resumes the given project */
	public void resumeProject(String projectName) {
		pausedProjects.remove(projectName);
	}

	/** Returns whether the given project is paused */
	public boolean isProjectPaused(String projectName) {
		return pausedProjects.contains(projectName);
	}

	/** Returns whether a given project should be schedulable */
	@SuppressWarnings("fallthrough")
	public boolean isSchedulable(String project) {
		// A null mode throws NullPointerException when the switch runs.
		switch (schedulingMode) {
		case ALL:
			// The paused set is consulted only in ALL mode; the other modes ignore it.
			return !pausedProjects.contains(project);

		case MAINTENANCE_ONLY:
			// In this mode only the project named exactly "##maintenance##" runs, even if it is
			// paused.
			return "##maintenance##".equals(project);

		// Any mode not listed above falls through to PAUSED and is never scheduled.
		default:
		case PAUSED:
			return false;
		}

	}

	/** Determines which jobs should be scheduled. */
	@ExportToJavaScript
	public enum ESchedulingMode {
		/** Schedule all jobs */
		ALL("all jobs"),

		/** Schedule only maintenance jobs */
		MAINTENANCE_ONLY("maintenance jobs only"),

		/** Pause all jobs */
		PAUSED("no jobs");

		/** Readable description of this value. */
		@JsonProperty("readableName")
		private final String readableName;

		/** Create mode with given readable name. */
		private ESchedulingMode(String readableName) {
			this.readableName = readableName;
		}
	}
}
