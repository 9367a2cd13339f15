package com.melnevo.service.commits;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Commit attributes that are used to visually highlight some commits. */
@ExportToJavaScript
public enum ECommitAttribute {
	/** Used as a default or catch-all value, matching any commit */
	IS_ANY_COMMIT("All"),

	/**
	 * Commits that introduce a finding churn score are highlighted with this
	 * attribute
	 */
	HAS_FINDINGS_CHURN("with findings churn"),

	/** Commits that have recorded alerts are highlighted with this attribute. */
	HAS_ALERTS("with alerts");

	/** A readable name of the attribute. */
	public final String readableName;

	/** Constructor. */
	private ECommitAttribute(String readableName) {
		// The readable name is exported to JavaScript along with the constant.
		this.readableName = readableName;
	}
}
