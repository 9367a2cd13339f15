package org.solmerio.engine.service.logs;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Object representing log frequencies. */
@ExportToJavaScript
public class ProjectLogLevelFrequencies {

	/** Project. */
	@JsonProperty("project")
	public final String project;

	/** {@link org.solmerio.engine.core.logging.ELogLevel#INFO} frequency. */
	@JsonProperty("info")
	public final int info;

	/** {@link org.solmerio.engine.core.logging.ELogLevel#WARN} frequency. */
	@JsonProperty("warn")
	public final int warn;

	/** {@link org.solmerio.engine.core.logging.ELogLevel#ERROR} frequency. */
	@JsonProperty("error")
	public final int error;

	/**
	 * Creates a {@link ProjectLogLevelFrequencies} object for a specific
	 * project from an array of frequencies. Each element of the array stores
	 * the frequency for the log level with the same index as the element.
	 */
	public ProjectLogLevelFrequencies(String project, int[] frequencies) {
		this.project = project;
		// The array is indexed by the ordinal of the index log level. It must be at least long
		// enough for the largest of INFO, WARN and ERROR, or this throws
		// ArrayIndexOutOfBoundsException. Other levels in the array are ignored.
		this.info = frequencies[LogIndexBase.EIndexLogLevel.INFO.ordinal()];
		this.warn = frequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];
		this.error = frequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
	}

	/** Creates a new frequency object from the provided values. */
	private ProjectLogLevelFrequencies(String project, int info, int warn, int error) {
		this.project = project;
		this.info = info;
		this.warn = warn;
		this.error = error;
	}

	/**
	 * Merges two {@link ProjectLogLevelFrequencies} objects that describe the
	 * frequencies for elements either in different shards or indices but for
	 * the same project.
	 */
	public static ProjectLogLevelFrequencies merge(ProjectLogLevelFrequencies frequency1,
			ProjectLogLevelFrequencies frequency2) {
		// Only frequencies of the same project may be added. A null project in the first argument
		// causes a NullPointerException here.
		CCSMAssert.isTrue(frequency1.project.equals(frequency2.project), "Frequencies must match!");
		// The counts are plain int sums and are not checked for overflow. For example, info values
		// 3 and 5 merge to 8.
		return new ProjectLogLevelFrequencies(frequency1.project, frequency1.info + frequency2.info,
				frequency1.warn + frequency2.warn, frequency1.error + frequency2.error);
	}
}
