/*
 * Changes the type of each Bitbucket Server connector in a project configuration JSON to the Data
 * Center type. Each connector goes through renameBitbucketConnectorType via replaceAll, which may
 * put a new object at the same list position, and the holder is then serialized back to JSON.
 */
package com.melnevo.index.migration;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;

import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

public class ProjectVersion49RenameBitbucketServerToDataCenter {

	private static final String OLD_CONNECTOR_TYPE = "Bitbucket Server (On-Premise)";
	private static final String NEW_CONNECTOR_TYPE = "Bitbucket Data Center (On-Premise)";

	/**
	 * Rename the connector type from "Bitbucket Server (On-Premise)" to "Bitbucket Data Center (On-Premise)" in existing
	 * project configurations.
	 */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder configurationHolder = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);
		configurationHolder.connectors
				.replaceAll(ProjectVersion49RenameBitbucketServerToDataCenter::renameBitbucketConnectorType);
		return JsonUtils.serializeToJSON(configurationHolder);
	}

	private static ConnectorConfiguration renameBitbucketConnectorType(ConnectorConfiguration connectorConfiguration) {
		if (!OLD_CONNECTOR_TYPE.equals(connectorConfiguration.getType())) {
			return connectorConfiguration;
		}
		// A new configuration is built because the type is set only at construction.
		ConnectorConfiguration migratedConfig = new ConnectorConfiguration(NEW_CONNECTOR_TYPE);
		// Every option is copied by key onto the new configuration, so only the type differs.
		// requireNonNull makes a matching connector with null options fail with
		// NullPointerException instead of yielding an empty copy.
		for (Map.Entry<String, String> option : Objects.requireNonNull(connectorConfiguration.getOptions())
				.entrySet()) {
			migratedConfig.setOptionValue(option.getKey(), option.getValue());
		}

		return migratedConfig;

	}

}
