package com.melnevo.core.migration.migrators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Parameter renaming in dashboard descriptors: "Environments" and "selectedEnvironments"
 * become "Coverage Sources" and "selectedCoverageSources", respectively.
 */
public class MigrateVersion17Dashboards extends DashboardMigratorBase {

	/** Parameter name in dashboard descriptor */
	public static final String ENVIRONMENT_PARAMETER = "\"Environments\"";

	/** Parameter name in dashboard descriptor */
	public static final String SELECTED_ENVIRONMENTS_PARAMETER = "\"selectedEnvironments\"";

	/**
	 * The patterns include the surrounding quotes, so only the exact quoted names match. For
	 * example, "Environments" changes, but "Test Environments" does not.
	 */
	private static final Pattern ENVIRONMENTS_PARAMETER_PATTERN = Pattern.compile(ENVIRONMENT_PARAMETER);

	private static final Pattern SELECTED_ENVIRONMENTS_PARAMETER_PATTERN = Pattern
			.compile(SELECTED_ENVIRONMENTS_PARAMETER);

	/** Parameter name in dashboard descriptor */
	public static final String COVERAGE_SOURCES_PARAMETER_TEXT = "\"Coverage Sources\"";

	/** Parameter name in dashboard descriptor */
	public static final String SELECTED_COVERAGE_SOURCES_PARAMETER_TEXT = "\"selectedCoverageSources\"";

	/** Constructor */
	public MigrateVersion17Dashboards() {
		super(true);
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return renameEnvironmentParameter(descriptorJSON);
	}

	/** Migrates the dashboard descriptor script */
	public static String renameEnvironmentParameter(String descriptorJSON) {
		// The two names never overlap, so the order of the two replacements does not affect the
		// result.
		Matcher matcher = ENVIRONMENTS_PARAMETER_PATTERN.matcher(descriptorJSON);
		descriptorJSON = matcher.replaceAll(COVERAGE_SOURCES_PARAMETER_TEXT);

		matcher = SELECTED_ENVIRONMENTS_PARAMETER_PATTERN.matcher(descriptorJSON);
		return matcher.replaceAll(SELECTED_COVERAGE_SOURCES_PARAMETER_TEXT);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V17;
	}
}
