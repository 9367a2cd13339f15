package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The types of {@link ISubject}s that roles can be assigned to. */
@ExportToJavaScript
public enum ESubjectType {

	/** A single user. */
	USER("User"),

	/** A group of users. */
	GROUP("Group");

	/** The name of the subject type as shown to users. */
	public final String readableName;

	/** Constructor. */
	ESubjectType(String readableName) {
		this.readableName = readableName;
	}
}
