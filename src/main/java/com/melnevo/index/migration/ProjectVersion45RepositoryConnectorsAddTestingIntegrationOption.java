package com.melnevo.index.migration;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;

import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Sets the new "Enable Testing integration for merge requests" option during the project migration process. The value
 * will be set to the value of the "Enable Test Gap integration for merge requests" option for the repository connectors.
 */
public class ProjectVersion45RepositoryConnectorsAddTestingIntegrationOption {

	private static final String ENABLE_TESTING_INTEGRATION_OPTION_NAME = "Enable Testing integration for merge requests";
	private static final String ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME = "Enable Test Gap integration for merge requests";
	/**
	 * Connector types are matched by their exact readable name, so a renamed type would silently
	 * be skipped.
	 */
	private static final Set<String> CONNECTOR_TYPES_TO_MIGRATE = Set.of("Gerrit",
			"Artificial Merge Request Connector", "SCM-Manager", "Gitea", "Azure DevOps Git", "GitLab", "GitHub",
			"Bitbucket Cloud", "Bitbucket Server (On-Premise)");

	/** Maps the old value of the Test Gap Integration option to the new Testing Integration option. */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder configurationHolder = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);
		configurationHolder.connectors.replaceAll(
				ProjectVersion45RepositoryConnectorsAddTestingIntegrationOption::migrateConnectorConfiguration);
		return JsonUtils.serializeToJSON(configurationHolder);
	}

	private static ConnectorConfiguration migrateConnectorConfiguration(ConnectorConfiguration connectorConfiguration) {
		if (!CONNECTOR_TYPES_TO_MIGRATE.contains(connectorConfiguration.getType())) {
			return connectorConfiguration;
		}

		// A missing or non-"true" old value yields "false", so the new option is always written
		// for listed types.
		boolean isTestGapIntegrationEnabled = Boolean.parseBoolean(
				connectorConfiguration.getOptionValue(ENABLE_TEST_GAP_INTEGRATION_OPTION_NAME));

		connectorConfiguration.setOptionValue(ENABLE_TESTING_INTEGRATION_OPTION_NAME,
				Boolean.toString(isTestGapIntegrationEnabled));

		return connectorConfiguration;
	}
}
