package com.melnevo.index.configuration.service;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.XMLMigrator;
import com.melnevo.index.migration.ProjectVersion10AbapAmdpDefaultTextFilters;
import com.melnevo.index.migration.ProjectVersion4GitConnectorMigration;
import com.melnevo.index.migration.ProjectVersion6RestClientAuthenticationModeMigrator;
import com.melnevo.index.migration.ProjectVersion7DefaultBranchMigration;
import com.melnevo.index.migration.ProjectVersion8DeleteDisableWorkItemAssiciationOptionMigration;
import com.melnevo.index.migration.ProjectVersion9EmptyDefaultBranchMigration;

import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;

/** Supported project configuration versions for xml migration. */
public enum EProjectConfigurationVersion implements IXmlFileVersion<ProjectConfiguration> {

	/** The very first file version. */
	VERSION_1_0_0 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The first version is only a starting point; nothing migrates into it.
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/** Did not need a migration. */
	PROJECT_CONFIGURATION_VERSION_2 {
		@Override
		public String migrate(String xml) {
			// Identity migration keeps the version chain continuous, so later steps still apply in
			// order.
			return xml;
		}
	},

	/** Removes the explicit date option. */
	PROJECT_CONFIGURATION_VERSION_3 {
		@Override
		public String migrate(String xml) {
			return removeEntryByName(xml, "Explicit date");
		}
	},

	/** Replaces connector "Git Remote" with "Git". */
	PROJECT_CONFIGURATION_VERSION_4 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The structural migration runs before the type is renamed, so it still sees the old
			// "Git Remote" type.
			xml = new XMLMigrator(new ProjectVersion4GitConnectorMigration()).migrate(xml);
			return xml.replaceAll("<type>Git Remote</type>", "<type>Git</type>");
		}
	},

	/**
	 * Removes obsolete options and replaces the "Subversion Workspace" connector
	 * with "Subversion" with externals enabled.
	 */
	PROJECT_CONFIGURATION_VERSION_5 {
		@Override
		public String migrate(String xml) {
			xml = removeEntryByName(xml, "Explicit sub-paths");
			xml = removeEntryByName(xml, "Excluded directories");
			xml = removeEntryByName(xml, "Workspace Directory");
			// The externals option is inserted just before the closing options tag and the type
			// renamed in one replacement, so only options directly followed by this connector type
			// change.
			if (xml.contains("Subversion Workspace")) {
				xml = xml.replaceAll("</options>[\\s\\n]*<type>Subversion Workspace</type>",
						"<entry><string>Enable Externals</string><string>true</string></entry>\n" + "</options>\n"
								+ "<type>Subversion</type>");
			}
			return xml;
		}
	},
	/** Migrates the REST client authentication mode of the Gerrit and Crucible connectors. */
	PROJECT_CONFIGURATION_VERSION_6 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The same migration is applied to both the Gerrit and the Crucible connectors.
			return new XMLMigrator(new ProjectVersion6RestClientAuthenticationModeMigrator("Gerrit"),
					new ProjectVersion6RestClientAuthenticationModeMigrator("Crucible")).migrate(xml);
		}
	},
	/** Migrates the default branch options of several connectors. */
	PROJECT_CONFIGURATION_VERSION_7 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// Each connector keeps its own option name for the branch, so the name is passed per
			// connector.
			return new XMLMigrator(new ProjectVersion7DefaultBranchMigration("TFS", "Main branch"),
					new ProjectVersion7DefaultBranchMigration("Git", "Branch Name"),
					new ProjectVersion7DefaultBranchMigration("Gerrit", "Branch Name"),
					new ProjectVersion7DefaultBranchMigration("Artifactory", "Main Branch Name"))
							.migrate(xml);
		}
	},
	/** Removes the option to disable the task association for the uploaded partition. */
	PROJECT_CONFIGURATION_VERSION_8 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new ProjectVersion8DeleteDisableWorkItemAssiciationOptionMigration())
					.migrate(xml);
		}
	},
	/** Switches the default value of the default branch setting to an empty string. */
	PROJECT_CONFIGURATION_VERSION_9 {
		@Override
		public String migrate(String xml) throws MigrationException {
			// The same migration is applied to each connector listed; connectors not named keep
			// their stored value.
			return new XMLMigrator(new ProjectVersion9EmptyDefaultBranchMigration("Artifactory"),
					new ProjectVersion9EmptyDefaultBranchMigration("File System"),
					new ProjectVersion9EmptyDefaultBranchMigration("Gerrit"),
					new ProjectVersion9EmptyDefaultBranchMigration("Git"),
					new ProjectVersion9EmptyDefaultBranchMigration("GitHub"),
					new ProjectVersion9EmptyDefaultBranchMigration("Multi-Version File System"),
					new ProjectVersion9EmptyDefaultBranchMigration("Subversion"),
					new ProjectVersion9EmptyDefaultBranchMigration("TFS")).migrate(xml);
		}
	},
	/** Migrates the default text filters of the ABAP AMDP connector. */
	PROJECT_CONFIGURATION_VERSION_10 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return new XMLMigrator(new ProjectVersion10AbapAmdpDefaultTextFilters("Artifactory"),
					new ProjectVersion10AbapAmdpDefaultTextFilters("File System"),
					new ProjectVersion10AbapAmdpDefaultTextFilters("Gerrit"),
					new ProjectVersion10AbapAmdpDefaultTextFilters("Git"),
					new ProjectVersion10AbapAmdpDefaultTextFilters("GitHub"),
					new ProjectVersion10AbapAmdpDefaultTextFilters("Multi-Version File System"),
					new ProjectVersion10AbapAmdpDefaultTextFilters("Subversion"),
					new ProjectVersion10AbapAmdpDefaultTextFilters("TFS")).migrate(xml);
		}
	};

	/** The latest and up-to-date version. */
	public final static EProjectConfigurationVersion CURRENT_VERSION = EProjectConfigurationVersion
			.values()[EProjectConfigurationVersion.values().length - 1];

	/**
	 * Removes the option entry with the given name from the given XML.
	 */
	private static String removeEntryByName(String xml, String entryName) {
		// Matches lazily up to the first closing entry tag after the name, including leading
		// whitespace. The name is inserted as a regex, so names with special characters would need
		// quoting.
		return xml.replaceAll("(?s)[\\s]*<entry>[\\s\\n]*<string>" + entryName + "</string>.*?</entry>", "");
	}

}
