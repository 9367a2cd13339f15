/*
 * Renames the two Bitbucket Server line comment mechanism options to names that also mention test
 * gaps, keeping their values. The JSON is parsed into a ProjectConfigurationHolder, every
 * connector is run through migrateConnectorConfiguration via replaceAll, and the holder is
 * serialized back. Connectors of other types are returned unchanged.
 */
package com.melnevo.index.migration;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;

import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

public class ProjectVersion48RenameBitbucketServerCommentMechanismOptions {

	private static final String OLD_PULL_REQUEST_COMMENTS_OPTION_NAME = "Add Detailed Line Comments For Findings as Pull Request Comments";
	private static final String OLD_CODE_INSIGHTS_REPORT_COMMENTS_OPTION_NAME = "Add Detailed Line Comments For Findings as Code Insights Report";
	private static final String NEW_PULL_REQUEST_COMMENTS_OPTION_NAME = "Add Detailed Line Comments For Findings and Test Gaps as Pull Request Comments";
	private static final String NEW_CODE_INSIGHTS_REPORT_COMMENTS_OPTION_NAME = "Add Detailed Line Comments For Findings and Test Gaps as Code Insights Report";
	/**
	 * These fallbacks apply only when getOptionValue returns null for the old name, and they match
	 * the defaults the version 35 migration writes.
	 */
	private static final boolean PULL_REQUEST_COMMENTS_DEFAULT = false;
	private static final boolean CODE_INSIGHTS_REPORT_COMMENTS_DEFAULT = true;
	private static final String BITBUCKET_SERVER_CONNECTOR_TYPE = "Bitbucket Server (On-Premise)";

	/** Renames the line comment mechanism options to the new names */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder configurationHolder = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);
		configurationHolder.connectors.replaceAll(
				ProjectVersion48RenameBitbucketServerCommentMechanismOptions::migrateConnectorConfiguration);
		return JsonUtils.serializeToJSON(configurationHolder);
	}

	private static ConnectorConfiguration migrateConnectorConfiguration(ConnectorConfiguration connectorConfiguration) {
		if (BITBUCKET_SERVER_CONNECTOR_TYPE.equals(connectorConfiguration.getType())) {
			// Optional.ofNullable with orElse keeps any stored text as is, even if it is not a
			// boolean, and falls back only on null; for example, an old value "true" becomes
			// "true" under the new name, while a missing one becomes "false".
			connectorConfiguration.setOptionValue(NEW_PULL_REQUEST_COMMENTS_OPTION_NAME,
					Optional.ofNullable(
									connectorConfiguration.getOptionValue(OLD_PULL_REQUEST_COMMENTS_OPTION_NAME))
							.orElse(Boolean.toString(PULL_REQUEST_COMMENTS_DEFAULT)));
			connectorConfiguration.setOptionValue(NEW_CODE_INSIGHTS_REPORT_COMMENTS_OPTION_NAME,
					Optional.ofNullable(
									connectorConfiguration.getOptionValue(OLD_CODE_INSIGHTS_REPORT_COMMENTS_OPTION_NAME))
							.orElse(Boolean.toString(CODE_INSIGHTS_REPORT_COMMENTS_DEFAULT)));
			// The old names are removed only after both values have been copied, so both lookups
			// above still see the stored values.
			connectorConfiguration.removeOptions(Set.of(OLD_PULL_REQUEST_COMMENTS_OPTION_NAME,
					OLD_CODE_INSIGHTS_REPORT_COMMENTS_OPTION_NAME));
		}
		return connectorConfiguration;
	}
}
