package org.solmerio.engine.service.shared.data;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** An enumeration of supported authentication tools. */
@ExportToJavaScript
public enum EAuthenticationTool {
	/** Internal Melnevo only */
	MELNEVO("Melnevo", false),
	/** Atlassian Crowd */
	CROWD("Crowd"),
	/** Generic LDAP store */
	LDAP("LDAP"),
	/** Github organization */
	GITHUB("GitHub"),
	/** Team foundation server (Active Directory) */
	TFS("TFS");

	/** The display name of the authentication tool. */
	private String displayName;

	/**
	 * Flag indicating whether the tool is an external tool or an internal tool
	 * like plain Melnevo user accounts.
	 */
	private boolean isExternal;

	/** The constructor. */
	private EAuthenticationTool(String displayName) {
		// The one-argument form always marks a tool as external. Only MELNEVO uses the
		// two-argument form, with false.
		this(displayName, true);
	}

	/** The constructor. */
	private EAuthenticationTool(String displayName, boolean isExternal) {
		this.displayName = displayName;
		this.isExternal = isExternal;
	}

	/**
	 * Returns the display name of the authentication tool.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/** Whether this is an external tool. */
	public boolean isExternal() {
		return isExternal;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// String conversion gives the display name, such as "GitHub" rather than "GITHUB". Use
		// name() where the constant identifier is needed.
		return getDisplayName();
	}
}
