/*
 * Describes a Jira issue-tracker connector that adds an expert-level cookie list to the base
 * configuration and sends it with each Jira request made here. Validation fetches the project list
 * through JiraHttpUtils and rejects invalid JSON, an empty list and any configured project not
 * named in it, turning transport failures into ConnectorValidationException. Custom fields are
 * read as a name-to-ID mapping and turned into IssueCustomField entries.
 */
package com.melnevo.index.issues.jira;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueCustomField;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Descriptor for Jira bug tracker connectors.
 */
public class JiraBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** REST API path for listing the projects. */
	private static final String JIRA_REST_API_PROJECT_URL = "rest/api/2/project";

	/** Constructor without account credentials. */
	public JiraBugTrackerConnectorDescriptor() {
		this(null);
	}

	/** Constructor */
	public JiraBugTrackerConnectorDescriptor(AccountCredentials credentials) {
		super(EIssueTracker.JIRA, credentials);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return JiraSynchronizer.class;
	}

	/** Cookies to set. */
	@ConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, description = "Pattern: (<domain>:)?"
			+ "<name>=<value>\nLines starting with '##' are ignored.", multilineText = true, changeRequiresReAnalysis = false)
	private final List<String> cookies = new ArrayList<>();

	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		super.configureAdditionalParameters(triggerBuilder);

		// The cookie lines are passed on as given, after the base class has added its own
		// parameters.
		triggerBuilder.addBlockParameters("cookie.cookie-string", cookies);
	}

	public void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		try {
			// The project path is appended to the URL's own path with exactly one slash between,
			// so a base path /jira queries /jira/rest/api/2/project; a username-header mismatch or
			// a missing body raises ConnectorValidationException, which leaves this method
			// unwrapped.
			String json = JiraHttpUtils.getEntityAsJsonString(url, username, password, JIRA_REST_API_PROJECT_URL,
					cookies);

			if (!JsonUtils.isValidJson(json)) {
				LOGGER.warn("Invalid JSON when connecting: " + StringUtils.truncate(json, 100, "..."));
				throw new ConnectorValidationException("Query for projects returned invalid JSON!");
			}

			// A valid but empty array means the account sees no projects, and it is rejected even
			// when no projects are configured.
			if ("[]".equals(json)) {
				throw new ConnectorValidationException("Jira returned an empty project list (\"[]\").");
			}

			// Check that all required projects were returned
			for (String project : getProjects()) {
				// This is a substring search: project ABC passes if "ABC" in quotes appears
				// anywhere in the response, whether as key, name or any other value.
				if (!json.contains("\"" + project + "\"")) {
					throw new ConnectorValidationException("Project " + project + " not found.");
				}
			}
		} catch (BugTrackerException e) {
			// Only a message with this 404 prefix gets the explanation about the /api/2 endpoints;
			// any other tracker error is wrapped as it is.
			if (e.getMessage().startsWith("Jira server returned error code 404/not found")) {
				throw new ConnectorValidationException(
						"No Jira server found or Jira version too old. We need the /api/2 endpoints introduced with Jira 5.0! Specifically, we tried to access "
								+ JIRA_REST_API_PROJECT_URL, e);
			}

			throw new ConnectorValidationException(e);
		} catch (ParseException | IOException | URISyntaxException e) {
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected List<IssueCustomField> fetchCustomFields(String url, String username, String password)
			throws URISyntaxException, BugTrackerException, IOException, ConnectorValidationException {
		Map<String, String> customFieldMapping = JiraHttpUtils.getCustomFieldMapping(url, username, password, cookies);

		// Each entry passes the field ID first and the name second, with false as third argument;
		// because the mapping is keyed by name, custom fields sharing a name yield one entry, in
		// HashMap order.
		return CollectionUtils.map(customFieldMapping.entrySet(),
				(entry) -> new IssueCustomField(entry.getValue(), entry.getKey(), false));
	}
}
