package org.solmerio.engine.core.configuration;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Exported so the web UI can refer to the same toggle constants.
 */
@ExportToJavaScript
public enum EFeatureToggle {

	/**
	 * Enables the usage widget in Melnevo.
	 */
	CODE_USAGE_WIDGET("com.melnevo.feature-toggle.code-usage-widget"),

	/**
	 * Enables "volume of coverable units" instead of "LoC" in the unit size filter.
	 */
	BMW_COVERABLE_VOLUME_FILTER("bmw.melnevo.feature-toggle.coverable-volume-filter"),

	/**
	 * Disable the check for architecture overlaps in the dynamic configuration views
	 */
	DISABLE_ARCHITECTURE_OVERLAP_CHECK("com.melnevo.feature-toggle.disable-architecture-overlap-check"),

	/**
	 * Shows demo landing page for unauthenticated users
	 */
	ENABLE_DEMO_LANDING_PAGE("com.melnevo.landing.enable"),

	/**
	 * Disables the memory sampler's check for available memory
	 */
	DISABLE_MEMORY_CHECK("com.melnevo.disable-memory-check"),

	/**
	 * Deactivates the commit chart dashboard widget in the web UI
	 */
	DISABLE_COMMIT_CHART_WIDGET("com.melnevo.feature-toggle.disable-commit-chart-widget"),
	
	/**
	 * Disables the automatic Melnevo webhook creation for the projects in selected console group
	 */
	DISABLE_AUTOMATIC_WEBHOOK_CREATION("com.melnevo.feature-toggle.disable-automatic-webhook-creation"),
	
	/**
	 * Do not show external coverage recommendation when detecting a coverage report only containing coverable lines
	 */
	USE_COVERABLE_LINES_FROM_COVERAGE_REPORTS("com.melnevo.feature-toggle.use-coverable-lines-from-coverage-reports"),
	
	/**
	 * Enables solmerio written infile rating and tqi
	 */
	ENABLE_SOLMERIO_INFILE_RATING("com.melnevo.feature-toggle.solmerio-infile-rating"),

	/**
	* Use JSch as JGit SSH library. 
	*/
	JGIT_SSH_JSCH("com.melnevo.feature-toggle.jgit-ssh-jsch"),

	/**
	 * Enables dev mode for Melnevo.
	 */
	ENABLE_DEV_MODE("com.melnevo.dev-mode");

	/** Id for the feature toggle */
	private final String id;

	/** @return whether the feature toggle is set */
	public boolean isEnabled() {
		// Reads a JVM system property; a toggle that is unset, or set to anything other than
		// "true" ignoring case, counts as disabled.
		return Boolean.getBoolean(id);
	}

	/** Constructor. */
	private EFeatureToggle(String id) {
		// The id doubles as the system property key, so changing it silently disables deployments
		// that set the old key.
		this.id = id;
	}

	/** @return the id */
	public String getId() {
		return id;
	}

	/** Sets the feature toggle as a system property. */
	public void setFeatureToggle(boolean value) {
		// Changes the property for the whole JVM, and later isEnabled calls on any thread see the
		// new value.
		System.setProperty(id, Boolean.toString(value));
	}

}
