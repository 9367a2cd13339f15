package com.melnevo.core.migration;

import static org.assertj.core.api.Assertions.assertThat;

import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;

/**
 * Tests reading a project configuration of an old file version: the {@link XMLMigrator} steps of each newer
 * {@link EProjectConfigurationVersion} run on the XML before it is read.
 */
class MelnevoVersionContainerTest {

	/**
	 * A version 8 project whose Git connector analyses no branches gets an empty default branch (version 9); the
	 * option of a connector that analyses branches is kept.
	 */
	@Test
	void migratesOldProjectConfigurationToCurrentVersion() throws Exception {
		ProjectConfiguration project = new ProjectConfiguration("shop", "shop", "Default");
		project.addConnector(createGitConnector("false"));
		project.addConnector(createGitConnector("true"));
		// The XML is written at the current version and then relabelled as version 8, so the steps
		// after version 8 run on XML that otherwise already has the current form.
		String xml = MelnevoVersionContainer.toXml(project, EProjectConfigurationVersion.CURRENT_VERSION);
		// The replace renames every occurrence of the version name in the XML.
		String oldXml = xml.replace(EProjectConfigurationVersion.CURRENT_VERSION.name(),
				EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_8.name());
		// This checks that the relabelling took effect before migrating.
		assertThat(MelnevoVersionContainer.extractVersion(oldXml, EProjectConfigurationVersion.class))
				.isEqualTo(EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_8);

		ProjectConfiguration migrated = MelnevoVersionContainer.fromXml(oldXml, ProjectConfiguration.class,
				EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");

		assertThat(migrated.getName()).isEqualTo("shop");
		// The order follows addConnector. The connector without branch analysis loses its default
		// branch, and the other keeps "main".
		assertThat(migrated.getConnectors()).extracting(connector -> connector.getOptionValue("Default branch name"))
				.containsExactly("", "main");
	}

	/** Returns a Git connector with the default branch "main" and the given branch analysis option. */
	private static ConnectorConfiguration createGitConnector(String branchAnalysis) {
		ConnectorConfiguration connector = new ConnectorConfiguration("Git");
		connector.setOptionValue("Default branch name", "main");
		connector.setOptionValue("Enable branch analysis", branchAnalysis);
		return connector;
	}
}
