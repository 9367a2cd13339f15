package com.melnevo.index.configuration.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;

import com.melnevo.core.migration.MelnevoVersionContainer;

/** Tests migrating a project configuration file of an old version to the current one, as the file loaders do. */
class EProjectConfigurationVersionTest {

	/**
	 * A configuration of the very first version: its explicit date option is dropped (version 3), the branch option of
	 * its Git connector becomes the common default branch option (version 7) and keeps its value, as branch analysis is
	 * on (version 9).
	 */
	@Test
	void migratesFirstVersionToCurrent() throws Exception {
		ConnectorConfiguration git = new ConnectorConfiguration("Git");
		git.setOptionValue("Branch Name", "main");
		git.setOptionValue("Enable branch analysis", "true");
		git.setOptionValue("Explicit date", "2020-01-01");
		ProjectConfiguration configuration = new ProjectConfiguration("Shop", "shop", "default");
		configuration.addConnector(git);
		// The configuration is written at the current version, and then every occurrence of that
		// version's name is swapped for the first version's name. This makes the text look like an
		// old file.
		String currentXml = MelnevoVersionContainer.toXml(configuration, EProjectConfigurationVersion.CURRENT_VERSION);
		String oldXml = currentXml.replace(EProjectConfigurationVersion.CURRENT_VERSION.name(),
				EProjectConfigurationVersion.VERSION_1_0_0.name());
		// This guards the swap. If the name were absent, the file would stay current and no
		// migration would run.
		assertThat(oldXml).contains(EProjectConfigurationVersion.VERSION_1_0_0.name());

		ProjectConfiguration migrated = MelnevoVersionContainer.fromXml(oldXml, ProjectConfiguration.class,
				EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");

		ConnectorConfiguration migratedGit = migrated.getConnectors().getFirst();
		// containsOnly proves both steps: "Explicit date" is gone, and "Branch Name" now appears
		// only as "Default branch name".
		assertThat(migratedGit.getOptions()).containsOnly(Map.entry("Default branch name", "main"),
				Map.entry("Enable branch analysis", "true"));
	}
}
