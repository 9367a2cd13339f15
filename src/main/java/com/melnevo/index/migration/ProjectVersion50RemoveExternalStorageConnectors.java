/*
 * Parses the project configuration JSON, drops each connector whose type is exactly the S3 storage
 * type string, and serializes the rest back with their order and options unchanged.
 */
package com.melnevo.index.migration;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * Removes any External Storage Backend (S3) connectors configured in the project.
 */
public class ProjectVersion50RemoveExternalStorageConnectors {

	public static String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder configurationHolder = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);

		configurationHolder.connectors.removeIf(
				connector -> connector.getType().equals("External Storage Backend (S3)"));

		return JsonUtils.serializeToJSON(configurationHolder);
	}
}
