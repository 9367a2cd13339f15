package org.solmerio.engine.index.configuration;

/** feature toggles go here. */
public enum EFeatureToggles {
	SVN_WORKSPACE_CONNECTOR("com.melnevo.feature-toggle.svn-workspace-connector"),
	SAP_CONNECTOR("com.melnevo.feature-toggle.sap-connector");

	private String id;

	/** check if the feature identified by the id is enabled */
	public boolean isEnabled() {
		// Reads a JVM system property; a toggle is enabled only if the property is set to "true",
		// ignoring case.
		return Boolean.getBoolean(id);
	}

	EFeatureToggles(String id) {
		this.id = id;
	}
}
