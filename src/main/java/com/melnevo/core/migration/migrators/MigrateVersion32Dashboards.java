package com.melnevo.core.migration.migrators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Replaces the boolean "Show details" option of dashboard widgets by the
 * "Detail Level" option.
 */
public class MigrateVersion32Dashboards extends DashboardMigratorBase {

	/**
	 * The patterns allow any whitespace around the colon, so both "\"Show details\":true" and
	 * "\"Show details\" : false" are replaced.
	 */
	public static final String SHOW_DETAILS_PARAMETER = "\"Show details\"\\s*:\\s*true";
	public static final String HIDE_DETAILS_PARAMETER = "\"Show details\"\\s*:\\s*false";
	private static final Pattern SHOW_DETAILS_PARAMETER_PATTERN = Pattern.compile(SHOW_DETAILS_PARAMETER);
	private static final Pattern HIDE_DETAILS_PARAMETER_PATTERN = Pattern.compile(HIDE_DETAILS_PARAMETER);
	public static final String SHOW_CATEGORY_AND_GROUPS_PARAMETER = "\"Detail Level\": \"Category and Groups\"";
	public static final String SHOW_CATEGORY_ONLY_PARAMETER = "\"Detail Level\": \"Category\"";

	/** Constructor */
	public MigrateVersion32Dashboards() {
		super(true);
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return changeShowDetailsOption(descriptorJSON);
	}

	/**
	 * Changes the boolean value of the Show details option to a Detail Level
	 * value: shown details become "Category and Groups", hidden details become
	 * "Category".
	 */
	public static String changeShowDetailsOption(String descriptorJSON) {
		// Only literal true and false values are rewritten. Any other value for "Show details"
		// stays untouched.
		Matcher matcher = SHOW_DETAILS_PARAMETER_PATTERN.matcher(descriptorJSON);
		descriptorJSON = matcher.replaceAll(SHOW_CATEGORY_AND_GROUPS_PARAMETER);
		matcher = HIDE_DETAILS_PARAMETER_PATTERN.matcher(descriptorJSON);
		return matcher.replaceAll(SHOW_CATEGORY_ONLY_PARAMETER);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V32;
	}

}
