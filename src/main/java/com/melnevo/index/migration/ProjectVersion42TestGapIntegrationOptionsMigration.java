package com.melnevo.index.migration;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Migrates the old test gap integration option for the new Testing feature. Renames the detailed line comments limit
 * option and copies the value of the Test Gap integration option to the Test Gap badge option.
 */
public class ProjectVersion42TestGapIntegrationOptionsMigration {

	/**
	 * The integration option is left in place; its value is only copied to the badge option.
	 */
	private static final String TEST_GAP_INTEGRATION_OPTION_NAME = "Enable Test Gap integration for merge requests";
	private static final String TEST_GAP_BADGE_OPTION_NAME = "Enable Test Gap Badges";
	private static final String NEW_FINDINGS_LIMIT_NAME = "Detailed Line Comments Limit for Findings";
	private static final String OLD_FINDINGS_LIMIT_NAME = "Detailed Line Comments Limit";
	private static final Set<String> REPOSITORY_CONNECTOR_TYPES = new HashSet<>();

	static {
		// Bitbucket Server is added by its readable name explicitly, as it is not among
		// ERepositoryConnector's names.
		REPOSITORY_CONNECTOR_TYPES.addAll(ERepositoryConnector.getReadableNames());
		REPOSITORY_CONNECTOR_TYPES.add("Bitbucket Server (On-Premise)");
	}

	/**
	 * Moves the old line comments limit option to its new name and maps the value of the Test Gap integration option
	 * to the Test Gap badge option, so all configs stay as they are.
	 */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder configurationHolder = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);
		configurationHolder.connectors.replaceAll(
				ProjectVersion42TestGapIntegrationOptionsMigration::migrateConnectorConfiguration);
		return JsonUtils.serializeToJSON(configurationHolder);
	}

	private static ConnectorConfiguration migrateConnectorConfiguration(ConnectorConfiguration connectorConfiguration) {
		if (!REPOSITORY_CONNECTOR_TYPES.contains(connectorConfiguration.getType())) {
			return connectorConfiguration;
		}

		// Only an existing limit is moved; without one, the new option is left untouched and no
		// empty value is written.
		String findingsCommentLimit = connectorConfiguration.getOptionValue(OLD_FINDINGS_LIMIT_NAME);
		if (findingsCommentLimit != null) {
			connectorConfiguration.removeOption(OLD_FINDINGS_LIMIT_NAME);
			connectorConfiguration.setOptionValue(NEW_FINDINGS_LIMIT_NAME, findingsCommentLimit);
		}

		// A missing integration option leaves the badge option unset instead of writing "false".
		String enableTestGapIntegration = connectorConfiguration.getOptionValue(TEST_GAP_INTEGRATION_OPTION_NAME);
		if (enableTestGapIntegration != null) {
			connectorConfiguration.setOptionValue(TEST_GAP_BADGE_OPTION_NAME, enableTestGapIntegration);
		}
		return connectorConfiguration;
	}
}
