package org.solmerio.engine.service.shared.data;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Status of a task within an issue tracking system. */
@ExportToJavaScript
public enum ETaskStatus {
	/** Not yet started. */
	OPEN("Open"),
	/** Work is done except verification. */
	RESOLVED("Ready for review"),
	/** Task is accomplished. */
	VERIFIED("Closed"),
	/** Task was discarded. We will do nothing. */
	DISCARDED("Discarded");

	/** The human-readable name of the status of a task. */
	private final String readableName;

	/** The constructor. */
	private ETaskStatus(String readableName) {
		// Readable names are given explicitly because they differ from the constant names.
		// RESOLVED shows as "Ready for review" and VERIFIED as "Closed".
		this.readableName = readableName;
	}

	/** Return the human-readable name of this enum value. */
	public String getReadableName() {
		return readableName;
	}
}
