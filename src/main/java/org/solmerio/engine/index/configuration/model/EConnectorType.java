package org.solmerio.engine.index.configuration.model;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Enumeration of the supported connector type.
 */
@ExportToJavaScript
public enum EConnectorType {

	/** Source Code Repository */
	SOURCE_CODE_REPOSITORY("Source Code Repository"),

	/** Issue Tracker */
	ISSUE_TRACKER("Issue Tracker");

	/** Name to be used in GUI to display a connector type. */
	private final String displayName;

	/** Constructor */
	private EConnectorType(String name) {
		// The parameter name is stored as displayName. getName therefore returns text like "Issue
		// Tracker", not the constant name.
		this.displayName = name;
	}

	/** Returns the display name of this connector type */
	public String getName() {
		return displayName;
	}
}
