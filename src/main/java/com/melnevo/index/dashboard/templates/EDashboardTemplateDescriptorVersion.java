/*
 * Lists the versions of the dashboard template descriptor format, and each constant supplies its
 * own migrate step that rewrites descriptor XML by delegating to a shared dashboard migrator. The
 * first constant throws MigrationException instead of rewriting anything. CURRENT_VERSION is
 * derived from declaration order, so a constant appended at the end becomes current with no other
 * change, and reordering the constants changes which one is current.
 */
package com.melnevo.index.dashboard.templates;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.migrators.MigrateVersion11AssessmentPieCharts;
import com.melnevo.core.migration.migrators.MigrateVersion14Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion27NumberOfFindingsMetricName;
import com.melnevo.core.migration.migrators.MigrateVersion38Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion40Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion8Dashboards;

/** An enum to track the versions of dashboard template descriptors. */
public enum EDashboardTemplateDescriptorVersion implements IXmlFileVersion<DashboardTemplateDescriptor> {
	/** first version. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_1 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The first version offers no migration step, so calling it always fails.
			throw new MigrationException("Can not migrate very first version!");
		}
	},
	/** Second version. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_2 {
		@Override
		public String migrate(String xml) {
			return MigrateVersion8Dashboards.updateFindingsSummaryWidgets(xml);
		}
	},
	/** Third version. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_3 {
		@Override
		public String migrate(String xml) {
			return MigrateVersion11AssessmentPieCharts.insertAssessmentThresholds(xml);
		}
	},
	/** Fourth version. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_4 {
		@Override
		public String migrate(String xml) {
			return new MigrateVersion14Dashboards().migrate(xml);
		}
	},
	/** Fifth version. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_5 {
		@Override
		public String migrate(String xml) {
			return new MigrateVersion27NumberOfFindingsMetricName().migrate(xml);
		}
	},
	/** Sixth version. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_6 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Unlike the steps for versions 2 to 5, this step and the next one may throw
			// MigrationException.
			return MigrateVersion38Dashboards.migrateXml(xml);
		}
	},
	/** Seventh version. */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_7 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Passes updateTimeParameterValueFormat to migrateJsonInDescriptorXml as the function
			// to apply.
			return DashboardMigratorBase.migrateJsonInDescriptorXml(xml,
					MigrateVersion40Dashboards::updateTimeParameterValueFormat);
		}
	};

	/** The current version is always the last in the enum. */
	public static final EDashboardTemplateDescriptorVersion CURRENT_VERSION = EDashboardTemplateDescriptorVersion
			.values()[EDashboardTemplateDescriptorVersion.values().length - 1];

}
