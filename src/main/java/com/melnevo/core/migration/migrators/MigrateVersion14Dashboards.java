package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Replaces all occurrences of `Test Coverage` by `Line Coverage` in dashboard descriptors.
 */
public class MigrateVersion14Dashboards extends MetricReplacingDashboardMigratorBase {

	/** The metric name to be replaced */
	private static final String TEST_COVERAGE = "Test Coverage";

	/** The replacement for the above */
	private static final String LINE_COVERAGE = "Line Coverage";

	/** Constructor */
	public MigrateVersion14Dashboards() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V14;
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {
		return migrate(descriptorJSON);
	}

	/**
	 * The metric parameter and its value are matched together, so only widget parameters whose
	 * value is exactly "Test Coverage" change. The value has no regex metacharacters and matches
	 * literally.
	 */
	@Override
	protected String getWidgetDescriptorRegex(String metric) {
		return "\"" + metric + "\": \"" + TEST_COVERAGE + "\"";
	}

	@Override
	protected String getWidgetDescriptorReplacement(String metric) {
		return "\"" + metric + "\": \"" + LINE_COVERAGE + "\"";
	}

	/**
	 * Plain occurrences outside widget parameters use the same literal text.
	 */
	@Override
	protected String getSingleMetricRegex() {
		return TEST_COVERAGE;
	}

	@Override
	protected String getSingleMetricReplacement() {
		return LINE_COVERAGE;
	}
}
