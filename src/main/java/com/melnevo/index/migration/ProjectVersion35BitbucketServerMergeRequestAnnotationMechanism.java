/*
 * Upgrades a project configuration given as JSON text. The text is read into a
 * ProjectConfigurationHolder, each connector in its list is passed through
 * migrateConnectorConfiguration and replaced by the result, and the holder is written back to
 * JSON. Only connectors whose type equals the Bitbucket Server type string are changed; all others
 * pass through untouched.
 */
package com.melnevo.index.migration;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Adds the options for the line comment mechanism to the connector configs of the Bitbucket Server Connectors.
 */
public class ProjectVersion35BitbucketServerMergeRequestAnnotationMechanism {

	/**
	 * Compared with equals on this constant, so a connector whose type is null or spelled
	 * differently is skipped rather than failing.
	 */
	private static final String BITBUCKET_SERVER_CONNECTOR_TYPE = "Bitbucket Server (On-Premise)";
	private static final String INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS = "Add Detailed Line Comments For Findings as Pull Request Comments";
	private static final boolean INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS_DEFAULT = false;
	private static final String INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT = "Add Detailed Line Comments For Findings as Code Insights Report";
	private static final boolean INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT_DEFAULT = true;

	/** Adds the new merge comment options */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder configurationHolder = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);
		configurationHolder.connectors.replaceAll(
				ProjectVersion35BitbucketServerMergeRequestAnnotationMechanism::migrateConnectorConfiguration);
		return JsonUtils.serializeToJSON(configurationHolder);
	}

	/** Sets the new line comment options to their default values */
	private static ConnectorConfiguration migrateConnectorConfiguration(ConnectorConfiguration connectorConfiguration) {
		if (BITBUCKET_SERVER_CONNECTOR_TYPE.equals(connectorConfiguration.getType())) {
			// Both options are written without reading any stored value first, so the outcome
			// depends only on the two defaults: pull request comments false, Code Insights report
			// true.
			connectorConfiguration.setOptionValue(INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS,
					Boolean.toString(INLINE_COMMENTS_VIA_PULL_REQUEST_COMMENTS_DEFAULT));
			connectorConfiguration.setOptionValue(INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT,
					Boolean.toString(INLINE_COMMENTS_VIA_CODE_INSIGHTS_REPORT_DEFAULT));
		}
		// The same instance is returned after being changed in place, and replaceAll stores it
		// back at its list position.
		return connectorConfiguration;
	}

}
