package com.melnevo.index.migration;

import com.fasterxml.jackson.core.JsonProcessingException;
import tools.jackson.databind.node.ObjectNode;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * Adds the new TGA branch selection configuration for webhooks migrated from the old format. The migrated webhooks will
 * select the branch for test impact analysis automatically.
 */
public class ProjectVersion52AddTgaBranchConfig {
	private static final String ADD_TO_JIRA_ISSUES_OPTION = "Add to Jira issues";

	/**
	 * Adds the new TGA branch selection configuration for webhooks migrated from the old format. The migrated webhooks
	 * will select the branch for test impact analysis automatically.
	 */
	public static String migrate(@Language("JSON") String json)
			throws JsonSerializationException, JsonProcessingException {
		ProjectConfigurationHolder configurationHolder = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : configurationHolder.connectors) {
			String issueUpdateConfigJson = connector.getOptionValue(ADD_TO_JIRA_ISSUES_OPTION);
			if (issueUpdateConfigJson == null) {
				continue;
			}
			// The option holds nested JSON; a value that is not a JSON object fails this cast.
			ObjectNode issueUpdateConfig = (ObjectNode) JsonUtils.deserializeFromJson(issueUpdateConfigJson);

			// Only add the TGA branch config if it doesn't already exist
			if (issueUpdateConfig.has("tgaBranchConfig")) {
				continue;
			}

			ObjectNode tgaBranchConfig = JsonUtils.getJsonMapper().createObjectNode();
			tgaBranchConfig.put("autoSelectBranch", true);
			issueUpdateConfig.set("tgaBranchConfig", tgaBranchConfig);

			// The modified object is written back as a string because connector options hold only
			// string values.
			connector.setOptionValue(ADD_TO_JIRA_ISSUES_OPTION,
					JsonUtils.getJsonMapper().writeValueAsString(issueUpdateConfig));
		}
		return JsonUtils.serializeToJSON(configurationHolder);
	}

}
