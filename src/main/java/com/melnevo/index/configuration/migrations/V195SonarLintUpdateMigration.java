/*
 * Holds a fixed list of JSON migrations, each a ConfigurationOptionDeletion built from a rule key
 * and a category name. Keys carry a language prefix ("java:", "javascript:", "typescript:"). Rule
 * numbers shared by several languages are therefore listed once per prefix.
 */
package com.melnevo.index.configuration.migrations;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.migration.finding.ConfigurationOptionDeletion;

import java.util.List;

public class V195SonarLintUpdateMigration {

	/**
	 * List.of yields an unmodifiable list that keeps this order and rejects null entries. One
	 * entry names a rule parameter, "excludedResourceTypes (java:S2095)", rather than a bare rule
	 * key, and it shares its category with the rule above it. The last six entries repeat three
	 * rule numbers for the javascript and typescript prefixes.
	 */
	public static final List<IJsonMigration> MIGRATIONS = List.of(
			new ConfigurationOptionDeletion("java:S2095", "Resource Leaks"),
			new ConfigurationOptionDeletion("excludedResourceTypes (java:S2095)", "Resource Leaks"),
			new ConfigurationOptionDeletion("java:S2189", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S2222", "Concurrency"),
			new ConfigurationOptionDeletion("java:S2259", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S2583", "Unused Code"),
			new ConfigurationOptionDeletion("java:S2589", "Bad Practice"),
			new ConfigurationOptionDeletion("java:S2637", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S2689", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S2755", "External Entities"),
			new ConfigurationOptionDeletion("java:S3065", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S3516", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S3518", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S3655", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S3824", "Runtime Performance"),
			new ConfigurationOptionDeletion("java:S3958", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S3959", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S4165", "Bad Practice"),
			new ConfigurationOptionDeletion("java:S4449", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S6373", "External Entities"),
			new ConfigurationOptionDeletion("java:S6374", "External Entities"),
			new ConfigurationOptionDeletion("java:S6376", "External Entities"),
			new ConfigurationOptionDeletion("java:S6377", "External Entities"),
			new ConfigurationOptionDeletion("javascript:S6849", "Accessibility"),
			new ConfigurationOptionDeletion("javascript:S6854", "Accessibility"),
			new ConfigurationOptionDeletion("javascript:S6855", "Accessibility"),
			new ConfigurationOptionDeletion("typescript:S6849", "Accessibility"),
			new ConfigurationOptionDeletion("typescript:S6854", "Accessibility"),
			new ConfigurationOptionDeletion("typescript:S6855", "Accessibility")
	);

}
