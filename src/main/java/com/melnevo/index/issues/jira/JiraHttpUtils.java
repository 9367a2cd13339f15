package com.melnevo.index.issues.jira;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Collection of Http Utility methods for Jira.
 */
public class JiraHttpUtils {

	/** REST API path for listing the fields. */
	private static final String JIRA_REST_API_FIELDS_URL = "rest/api/2/field";

	/**
	 * Used for checking if the response was correctly authenticated. See
	 * {@link #validateJiraResponseUsername}.
	 */
	static final String HTTP_RESPONSE_USERNAME_HEADER = "X-AUSERNAME";

	/**
	 * Gets something from REST API and returns it as Json. Checks username from
	 * response, if it is the same as the username for the request.
	 *
	 * @param jiraUrl
	 *            base URL of Jira server
	 * @param path
	 *            REST path from where to get the response
	 * @return answer of the URL as a JSON string
	 */
	public static String getEntityAsJsonString(String jiraUrl, String username, String password, String path,
			List<String> cookies) throws IOException, URISyntaxException, BugTrackerException, ConnectorValidationException {
		// A new client with a one-minute timeout is created for each call and closed by
		// try-with-resources. The response itself is not closed here.
		try (CloseableHttpClient httpclient = HttpClientUtils
				.createHttpClientBuilder(DateUtils.minutesToMilliseconds(1))
				.build()) {

			URIBuilder uriBuilder = new URIBuilder(jiraUrl);
			// Exactly one '/' is placed between the base path and the REST path. For example, base
			// "/jira" gives "/jira/rest/api/2/field".
			uriBuilder.setPath(StringUtils.ensureEndsWith(uriBuilder.getPath(), "/") + path);
			URI uri = uriBuilder.build();

			HttpClientContext context = HttpClientUtils.getContext(jiraUrl, username, password, cookies);

			CloseableHttpResponse response = HttpClientUtils.executeGet(httpclient, uri, context);
			// Any status the check rejects becomes a BugTrackerException whose message callers may
			// match on.
			HttpClientUtils.checkStatusCode(response.getStatusLine(), "Jira", uri, BugTrackerException::new);
			// This runs before the body is read, so a mismatched account is rejected even when the
			// status is 200.
			validateJiraResponseUsername(username, response);

			if (response.getEntity() == null) {
				throw new ConnectorValidationException("Jira response did not contain a message entity.");
			}
			return EntityUtils.toString(response.getEntity());
		}
	}

	/**
	 * Checks username from response, if it is the same as the username for the
	 * request.
	 */
	static void validateJiraResponseUsername(String username, CloseableHttpResponse response)
			throws ConnectorValidationException {
		Header responseUsername = response.getFirstHeader(HTTP_RESPONSE_USERNAME_HEADER);
		try {
			// The check is skipped when the username is empty or the header is missing. The header
			// value is URL-decoded as UTF-8 and compared ignoring case, so "J%C3%B6rg" matches
			// "jörg".
			if (!username.isEmpty() && responseUsername != null
					&& !username.equalsIgnoreCase(URLDecoder.decode(responseUsername.getValue(), FileSystemUtils.UTF8_ENCODING))) {
				throw new ConnectorValidationException("Jira response contains " +
						responseUsername.getValue() + " instead of request username " + username +
						". Maybe credentials are wrong or HTTP basic auth did not reach the jira server.");
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch cannot be reached.
			CCSMAssert.fail("UTF-8 encoding not supported. This should not be possible!");
		}
	}

	/**
	 * @return mapping from Jira custom field name to Jira field ID.
	 */
	static Map<String, String> getCustomFieldMapping(String url, String username, String password, List<String> cookies)
			throws IOException, URISyntaxException, BugTrackerException, ConnectorValidationException {
		String json = getEntityAsJsonString(url, username, password, JIRA_REST_API_FIELDS_URL, cookies);
		try {
			// The cast assumes the top level of the JSON is an array. An object response throws
			// ClassCastException, which is not caught here.
			ArrayNode array = (ArrayNode) JsonUtils.deserializeFromJson(json);
			Map<String, String> mapping = new HashMap<>();
			for (JsonNode jsonElement : array) {
				// Entries that lack "id", "name" or "custom" cause get to return null, which
				// raises a NullPointerException.
				String fieldId = jsonElement.get("id").asText();
				String fieldName = jsonElement.get("name").asText();
				boolean isCustomField = jsonElement.get("custom").asBoolean();
				if (isCustomField) {
					// If two custom fields share a name, the later one overwrites the earlier.
					mapping.put(fieldName, fieldId);
				}
			}
			return mapping;
		} catch (SolmeRioException e) {
			throw new IOException("Failed to deserialize Jira response!", e);
		}
	}

}
