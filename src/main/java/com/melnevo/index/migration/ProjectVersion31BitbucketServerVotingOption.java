package com.melnevo.index.migration;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Merges the voting options and deletes the old voting as build status option in the connector configs of the
 * Bitbucket Server Connectors.
 */
public class ProjectVersion31BitbucketServerVotingOption {

	private static final String BITBUCKET_SERVER_CONNECTOR_TYPE = "Bitbucket Server (On-Premise)";
	private static final String GENERAL_VOTE_OPTION_NAME = "Enable Voting for Findings";
	private static final String VOTE_AS_BUILD_STATUS_OPTION_NAME = "Vote as build status";

	/** Migrates the voting options of all Bitbucket Server connectors */
	public static String migrate(String json) throws JsonSerializationException {
		// Only connectors are touched; the other holder fields are written back as they were read.
		ProjectConfigurationHolder configurationHolder = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);
		configurationHolder.connectors.replaceAll(ProjectVersion31BitbucketServerVotingOption::migrateConnectorConfiguration);
		return JsonUtils.serializeToJSON(configurationHolder);
	}

	/**
	 * Enables general voting only if both general voting and voting as build status were active and removes the old
	 * voting as build status option
	 */
	private static ConnectorConfiguration migrateConnectorConfiguration(ConnectorConfiguration connectorConfiguration) {
		if (BITBUCKET_SERVER_CONNECTOR_TYPE.equals(connectorConfiguration.getType())) {
			boolean isVotingEnabled = Boolean
					.parseBoolean(connectorConfiguration.getOptionValue(GENERAL_VOTE_OPTION_NAME));
			boolean isVotingAsCommitStatusEnabled = Boolean
					.parseBoolean(connectorConfiguration.getOptionValue(VOTE_AS_BUILD_STATUS_OPTION_NAME));

			// A missing or non-"true" option counts as false, so voting stays on only when both
			// options were "true".
			boolean oldValue = isVotingEnabled && isVotingAsCommitStatusEnabled;
			// The old option is removed even when it was absent, so running this twice keeps the
			// merged value.
			connectorConfiguration.removeOption(VOTE_AS_BUILD_STATUS_OPTION_NAME);
			connectorConfiguration.setOptionValue(GENERAL_VOTE_OPTION_NAME, Boolean.toString(oldValue));
		}
		return connectorConfiguration;
	}

}
