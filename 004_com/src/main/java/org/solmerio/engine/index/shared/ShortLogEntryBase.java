package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Base class for a short log entries. */
@ExportToJavaScript
public abstract class ShortLogEntryBase extends TimestampedObjectBase {

	/** */
	private static final long serialVersionUID = 1L;

	/** Number of errors . */
	@JsonProperty("errorCount")
	private final int errorCount;

	/** Overall number of warnings. */
	@JsonProperty("warningCount")
	private final int warningCount;

	/** The name of the project. */
	@JsonProperty("projectName")
	private final String projectName;

	/** Constructor. */
	public ShortLogEntryBase(long timestamp, int errorCount,
			int warningCount, String projectName) {
		// The meaning of the timestamp is set by subclasses. ShortWorkerLog passes its start time.
		// The counts are stored without any validation.
		super(timestamp);
		this.errorCount = errorCount;
		this.warningCount = warningCount;
		this.projectName = projectName;
	}

	/** Getter for errorCount. */
	public int getErrorCount() {
		return errorCount;
	}

	/** Getter for warningCount. */
	public int getWarningCount() {
		return warningCount;
	}

	/** Returns the project name. */
	public String getProjectName() {
		return projectName;
	}
}
