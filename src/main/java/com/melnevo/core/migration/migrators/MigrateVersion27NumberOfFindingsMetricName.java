/*
 * Rewrites dashboard descriptor JSON so that metric names beginning with "Findings in " become
 * "Number of Findings in " for storage version 27. migrateDescriptorJSON passes the text to the
 * inherited migrate, and the four overrides supply the regexes and replacement texts for the base
 * class.
 */
package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Adapt renamed Findings metric to renamed metric name
 *
 * Replaces occurrences of "Findings in " metric names by "Number of Findings in ".
 */
public class MigrateVersion27NumberOfFindingsMetricName extends MetricReplacingDashboardMigratorBase {

	private static final String OLD_NUMBER_OF_FINDINGS_TEXT = "Findings in ";
	private static final String NEW_NUMBER_OF_FINDINGS_TEXT = "Number of Findings in ";

	public MigrateVersion27NumberOfFindingsMetricName() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V27;
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return migrate(descriptorJSON);
	}

	@Override
	protected String getWidgetDescriptorRegex(String metric) {
		// The \s* on both sides of the colon matches "metric" : "Findings in X" as well as
		// "metric": "Findings in X". The replacement always writes a colon followed by a single
		// space.
		return "\"" + metric + "\"\\s*:\\s*\"" + OLD_NUMBER_OF_FINDINGS_TEXT;
	}

	@Override
	protected String getWidgetDescriptorReplacement(String metric) {
		return "\"" + metric + "\": \"" + NEW_NUMBER_OF_FINDINGS_TEXT;
	}

	@Override
	protected String getSingleMetricRegex() {
		// The leading quote limits matches to strings that begin with the old text. For example,
		// "Findings in Code" becomes "Number of Findings in Code", while "New Findings in Code"
		// stays as it is.
		return "\"" + OLD_NUMBER_OF_FINDINGS_TEXT;
	}

	@Override
	protected String getSingleMetricReplacement() {
		return "\"" + NEW_NUMBER_OF_FINDINGS_TEXT;
	}
}
