/*
 * Strips options that certain connector types do not support from a project configuration JSON.
 * Each parsed connector is checked against three fixed type sets independently and edited in
 * place, then the holder is serialized back. A type found in several sets loses the options of
 * each, and a type found in none keeps all its options.
 */
package com.melnevo.index.migration;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;

import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * Removes options that exist only in a subset of connector types from the connectors of the other types.
 */
public class ProjectVersion51RemoveUnsupportedConnectorOptions {

	/**
	 * Matching is exact string equality through Set.contains, so these names must equal the stored
	 * types, such as the Data Center name that version 49 introduces.
	 */
	private static final Set<String> CONNECTOR_TYPES_WITHOUT_PATH_SUFFIX = Set.of("GitHub", "Bitbucket Cloud", "GitLab",
			"Azure DevOps Git", "Gitea", "Bitbucket Data Center (On-Premise)", "SCM-Manager",
			"Artificial Merge Request Connector");
	private static final Set<String> CONNECTOR_TYPES_WITHOUT_SSH_KEY = Set.of("Artificial Merge Request Connector",
			"SCM-Manager", "Bitbucket Data Center (On-Premise)", "Gitea", "Azure DevOps Git", "GitHub",
			"Bitbucket Cloud");
	private static final Set<String> CONNECTOR_TYPES_WITHOUT_BUILD_COMPLETENESS = Set.of(
			"Artificial Merge Request Connector", "SCM-Manager", "Gitea", "Azure DevOps Git", "Bitbucket Cloud");

	/**
	 * Removes the options that are not supported by the respective connector types from the import JSON.
	 */
	public static String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder configurationHolder = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : configurationHolder.connectors) {
			if (CONNECTOR_TYPES_WITHOUT_PATH_SUFFIX.contains(connector.getType())) {
				connector.removeOption("Path suffix");
			}
			if (CONNECTOR_TYPES_WITHOUT_SSH_KEY.contains(connector.getType())) {
				connector.removeOption("SSH Private Key ID");
			}
			// The three build options are removed together. For example, a Gitea connector loses
			// its path suffix, SSH key and all three build options, while a GitLab connector loses
			// only its path suffix.
			if (CONNECTOR_TYPES_WITHOUT_BUILD_COMPLETENESS.contains(connector.getType())) {
				connector.removeOption("Included build jobs");
				connector.removeOption("Excluded build jobs");
				connector.removeOption("Build polling interval");
			}
		}
		return JsonUtils.serializeToJSON(configurationHolder);
	}
}
