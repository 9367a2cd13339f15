/*
 * Lists the dashboard descriptor versions in order, and each constant's migrate rewrites
 * descriptor content for its step. Most steps delegate to a static or instance method of a
 * MigrateVersion class, while the third-version step uses the local regex-based renameWidget. The
 * sixteenth-version step decides between a JSON and an XML path by looking at the content's first
 * character. CURRENT_VERSION is taken as the last declared constant, so declaration order matters:
 * a constant appended at the end becomes the current version.
 */
package com.melnevo.index.dashboard;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.migrators.MigrateVersion11AssessmentPieCharts;
import com.melnevo.core.migration.migrators.MigrateVersion14Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion17Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion27NumberOfFindingsMetricName;
import com.melnevo.core.migration.migrators.MigrateVersion29Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion30Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion32Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion34Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion37Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion38Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion40Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion46Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion5Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion6Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion8Dashboards;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Versions of {@link DashboardDescriptor}s. */
/* ENHANCE Each version is basically a wrapper for the MigrateVersion** class behind it. We
 * should think about removing this indirection to reduce code.*/
public enum EDashboardDescriptorVersion implements IXmlFileVersion<DashboardDescriptor> {

	/** The very first version. */
	VERSION_1_0_0 {

		// The first version has no earlier format to come from, so this step always throws a
		// MigrationException instead of returning content.
		@Override
		public String migrate(String xml) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}

	},

	/** The second version. */
	DASHBOARD_DESCRIPTOR_VERSION_2 {

		@Override
		public String migrate(String xml) {
			// This step returns its input untouched because it needs no textual rewrite.
			return xml;
		}

	},

	/** The third version. */
	DASHBOARD_DESCRIPTOR_VERSION_3 {

		@Override
		public String migrate(String xml) {
			// Only ids that equal "findings-summary" exactly, closing quote included, are matched,
			// so an existing "findings-summary-table" id is not renamed a second time.
			return renameWidget(xml, "findings-summary", "findings-summary-table");
		}

	},

	/** The fourth version. */
	DASHBOARD_DESCRIPTOR_VERSION_4 {

		@Override
		public String migrate(String xml) {
			return MigrateVersion5Dashboards.replaceOldTrendFormat(xml);
		}

	},

	/** The fifth version. */
	DASHBOARD_DESCRIPTOR_VERSION_5 {

		@Override
		public String migrate(String xml) {
			return MigrateVersion6Dashboards.replaceOldTrendFormat(xml);
		}

	},

	/** The sixth version. */
	DASHBOARD_DESCRIPTOR_VERSION_6 {

		@Override
		public String migrate(String xml) {
			return MigrateVersion8Dashboards.updateFindingsSummaryWidgets(xml);
		}

	},

	/** The seventh version. */
	DASHBOARD_DESCRIPTOR_VERSION_7 {

		@Override
		public String migrate(String xml) {
			return MigrateVersion11AssessmentPieCharts.insertAssessmentThresholds(xml);
		}

	},

	/** The eighth version. */
	DASHBOARD_DESCRIPTOR_VERSION_8 {

		@Override
		public String migrate(String xml) {
			// Unlike most neighbouring steps, this one creates a new migrator instance on every
			// call instead of calling a static method.
			return new MigrateVersion14Dashboards().migrate(xml);
		}

	},

	/** The ninth version. */
	DASHBOARD_DESCRIPTOR_VERSION_9 {

		@Override
		public String migrate(String xml) {
			return MigrateVersion17Dashboards.renameEnvironmentParameter(xml);
		}

	},

	/** The tenth version. */
	DASHBOARD_DESCRIPTOR_VERSION_10 {

        @Override
        public String migrate(String xml) {
            return new MigrateVersion27NumberOfFindingsMetricName().migrate(xml);
        }
    },

	/** The eleventh version. */
	DASHBOARD_DESCRIPTOR_VERSION_11 {

        @Override
        public String migrate(String xml) {
            return MigrateVersion29Dashboards.replaceParameterNames(xml);
        }
    },

	/** The twelfth version. */
	DASHBOARD_DESCRIPTOR_VERSION_12 {

        @Override
        public String migrate(String xml) throws MigrationException {
            // This step passes through any MigrationException from the metrics-filter update,
            // unlike the steps just before it.
            return MigrateVersion30Dashboards.updateMetricsFilterConfigurationFromXML(xml);
        }
    },

	/** The thirteenth version. */
	DASHBOARD_DESCRIPTOR_VERSION_13 {

        @Override
        public String migrate(String xml) {
            return MigrateVersion32Dashboards.changeShowDetailsOption(xml);
        }
    },

	/** The fourteenth version. */
	DASHBOARD_DESCRIPTOR_VERSION_14 {

        @Override
        public String migrate(String xml) {
            return MigrateVersion34Dashboards.updateLabelWidgetParameters(xml);
        }
    },


	/** The fifteenth version. */
	DASHBOARD_DESCRIPTOR_VERSION_15 {

        @Override
        public String migrate(String xml) {
            return MigrateVersion37Dashboards.updateLabelWidgetParameters(xml);
        }
    },


    /** This migration handles dashboard content given either as JSON or as XML. */
    DASHBOARD_DESCRIPTOR_VERSION_16 {

        @Override
        public String migrate(String dashboardContent) throws MigrationException {
            // Trimming lets leading whitespace or newlines come before the character that tells
            // JSON from XML.
            String trimmedContent = dashboardContent.trim();
            // The instance is used only on the JSON path, since the XML path calls a static
            // method.
            MigrateVersion38Dashboards migration = new MigrateVersion38Dashboards();
            // Content that starts with "{" is treated as JSON, and content that starts with "<" is
            // treated as XML.
            if (trimmedContent.startsWith("{")) {
                return migration.migrateDescriptorJSON(trimmedContent);
            } else if (trimmedContent.startsWith("<")) {
                return MigrateVersion38Dashboards.migrateXml(trimmedContent);
            } else {
                // Any other first character, including empty content after trimming, reaches
                // CCSMAssert.fail, and the content is put into the message.
                CCSMAssert.fail("Dashboard content is neither a valid JSON nor a valid XML string:\n" + trimmedContent);
            }
            // This line is reached only on the neither-JSON-nor-XML path if the assertion call
            // returns, and it hands back the original, untrimmed content.
            return dashboardContent;
        }

    },

    /** This migration migrates the time parameter in the configs */
    DASHBOARD_DESCRIPTOR_VERSION_17 {

        @Override
        public String migrate(String xml) throws MigrationException {
            // The method reference is passed as a function, so DashboardMigratorBase decides how
            // it is applied to the descriptor passed in.
            return DashboardMigratorBase
                    .migrateJsonInDescriptorXml(xml, MigrateVersion40Dashboards::updateTimeParameterValueFormat);
        }
    },

	/** This migration replaces parameter names. */
	DASHBOARD_DESCRIPTOR_VERSION_18 {

		@Override
		public String migrate(String xml) {
			return MigrateVersion46Dashboards.replaceParameterNames(xml);
		}
	};

	/** The current dashboard descriptor version. */
	public static final EDashboardDescriptorVersion CURRENT_VERSION = values()[values().length - 1];

	/** Renames a widget in the given dashboard descriptor. */
	private static String renameWidget(String dashboardDescriptorXml, String oldWidgetName, String newWidgetName) {
		// Pattern.quote makes the old name match literally, and " *" allows any number of spaces
		// after the colon, so both "widget-id":"x" and "widget-id":   "x" match.
		String search = "\"widget-id\": *\"" + Pattern.quote(oldWidgetName) + "\"";
		// Matcher.quoteReplacement keeps any "$" or "\" in the new name from being read as group
		// references, and the output always has exactly one space after the colon.
		String replace = "\"widget-id\": \"" + Matcher.quoteReplacement(newWidgetName) + "\"";
		// replaceAll rewrites every matching occurrence in the string, not only the first.
		return dashboardDescriptorXml.replaceAll(search, replace);
	}

}
