package com.melnevo.core.migration.migrators;

import org.solmerio.engine.index.migration.EStorageSystemVersion;

/**
 * Adds the new, initially empty "Assessment thresholds" parameter to the assessment pie chart widgets in
 * dashboard descriptors.
 */
public class MigrateVersion11AssessmentPieCharts extends DashboardMigratorBase {

	/** Constructor */
	public MigrateVersion11AssessmentPieCharts() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V11;
	}

	@Override
	public String migrateDescriptorJSON(String descriptorJSON) {

		return insertAssessmentThresholds(descriptorJSON);
	}

	/**
	 * Inserts the empty parameter right after each pie chart widget id. Only the exact spacing of
	 * one space after the colon and a trailing comma matches; other formatting is left unchanged.
	 * A second run would insert the parameter again.
	 */
	public static String insertAssessmentThresholds(String descriptorJSON) {
		String assessmentPieChartSections = "\"widget-id\": \"assessment-pie-chart\",";
		String replacement = assessmentPieChartSections + "\n\"Assessment thresholds\": \"\",";
		return descriptorJSON.replaceAll(assessmentPieChartSections, replacement);
	}
}
