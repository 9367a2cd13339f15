package com.melnevo.core.authenticate.bitbucket;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketInstallationRepositories;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequest;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketUser;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.rest.HttpClientUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Client of the Bitbucket Cloud REST API (version 2.0) acting as an installation of the Melnevo app. It
 * authenticates with the access token of the installation (see {@link BitbucketUtils#getInstallationToken}).
 */
public class BitbucketCloudClient {

	/** The base URL of the API. */
	private static final String API_URL = "https://api.bitbucket.org/2.0/";

	/** Separator of the parts of the account identifier. */
	private static final String ACCOUNT_IDENTIFIER_SEPARATOR = "#:#";

	/** Reads the JSON responses; fields Bitbucket adds are ignored. */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	/** The workspace or user name of the installation. */
	private final String installationUsername;

	/** The client key of the installation. */
	private final String clientKey;

	/** The shared secret of the installation. */
	private final String sharedSecret;

	/** Keeps the access tokens. */
	private final AccessTokenIndex accessTokenIndex;

	/** Constructor. */
	public BitbucketCloudClient(String installationUsername, String clientKey, String sharedSecret,
			AccessTokenIndex accessTokenIndex) {
		this.installationUsername = installationUsername;
		this.clientKey = clientKey;
		this.sharedSecret = sharedSecret;
		this.accessTokenIndex = accessTokenIndex;
	}

	/** Returns the access token of the installation. */
	public String getInstallationToken() throws ServiceCallException, StorageException {
		return BitbucketUtils.getInstallationToken(accessTokenIndex, installationUsername, clientKey, sharedSecret);
	}

	/**
	 * Returns the installation username, client key and shared secret joined with "#:#", as stored after the clone URL
	 * in the account identifier of a Bitbucket Cloud connector.
	 */
	public String getConcatenatedInfoForAccountIdentifier() {
		return String.join(ACCOUNT_IDENTIFIER_SEPARATOR, installationUsername, clientKey, sharedSecret);
	}

	/** Returns the repositories of the installation's workspace (all pages). */
	public BitbucketInstallationRepositories.InstallationRepositories getInstallationRepositories()
			throws ServiceCallException, StorageException {
		List<JsonNode> values = getAllPages(API_URL + "repositories/" + installationUsername + "?pagelen=100");
		return convert(wrapValues(values), BitbucketInstallationRepositories.InstallationRepositories.class);
	}

	/**
	 * Returns the user names of the users with an explicit permission on the repository (given by its full name
	 * "workspace/repository").
	 */
	public List<String> getCollaboratorUsernames(String repositoryFullName)
			throws ServiceCallException, StorageException {
		String[] parts = repositoryFullName.split("/", 2);
		if (parts.length < 2) {
			throw new ServiceCallException("Invalid Bitbucket repository name (expected workspace/repository): "
					+ repositoryFullName);
		}
		List<JsonNode> values = getAllPages(
				API_URL + "workspaces/" + parts[0] + "/permissions/repositories/" + parts[1] + "?pagelen=100");
		return convert(wrapValues(values), BitbucketUser.Collaborators.class).getUserNames();
	}

	/** Returns the open pull requests of the repository (all pages). */
	public List<BitbucketPullRequest.PullRequest> getOpenPullRequests(String repositoryFullName)
			throws ServiceCallException, StorageException {
		List<JsonNode> values = getAllPages(
				API_URL + "repositories/" + repositoryFullName + "/pullrequests?state=OPEN&pagelen=50");
		return Arrays.asList(convert(wrapValues(values), BitbucketPullRequest.PullRequests.class).getValues());
	}

	/** Returns the pull request of the repository with the given id. */
	public BitbucketPullRequest.PullRequest getPullRequest(String repositoryFullName, long pullRequestId)
			throws ServiceCallException, StorageException {
		return convert(get(API_URL + "repositories/" + repositoryFullName + "/pullrequests/" + pullRequestId),
				BitbucketPullRequest.PullRequest.class);
	}

	/** Returns the full hash of the commit of the repository given by a (possibly shortened) hash. */
	public String getFullCommitHash(String repositoryFullName, String commitHash)
			throws ServiceCallException, StorageException {
		JsonNode commit = get(API_URL + "repositories/" + repositoryFullName + "/commit/" + commitHash);
		JsonNode hash = commit.get("hash");
		if (hash == null || !hash.isTextual()) {
			throw new ServiceCallException("No hash in the commit " + commitHash + " of " + repositoryFullName);
		}
		return hash.asText();
	}

	/** Posts the build status for the commit of the repository. */
	public void postCommitStatus(CommitStatus status, String repositoryFullName, String commit)
			throws ServiceCallException, StorageException {
		HttpPost request = new HttpPost(
				API_URL + "repositories/" + repositoryFullName + "/commit/" + commit + "/statuses/build");
		request.setHeader("Authorization", "Bearer " + getInstallationToken());
		BitbucketUtils.executePostRequest(request, status);
	}

	/** Returns the values of all pages of a paged listing starting at the URL. */
	private List<JsonNode> getAllPages(String url) throws ServiceCallException, StorageException {
		List<JsonNode> values = new ArrayList<>();
		String nextUrl = url;
		while (nextUrl != null) {
			JsonNode page = get(nextUrl);
			JsonNode pageValues = page.get("values");
			if (pageValues != null) {
				pageValues.forEach(values::add);
			}
			JsonNode next = page.get("next");
			nextUrl = null;
			if (next != null && next.isTextual()) {
				nextUrl = next.asText();
			}
		}
		return values;
	}

	/** Returns a JSON object with the given values as "values" array. */
	private static JsonNode wrapValues(List<JsonNode> values) {
		return MAPPER.createObjectNode().set("values", MAPPER.createArrayNode().addAll(values));
	}

	/** Converts the JSON to the given type. */
	private static <T> T convert(JsonNode json, Class<T> type) throws ServiceCallException {
		try {
			return MAPPER.treeToValue(json, type);
		} catch (IOException e) {
			throw new ServiceCallException("Unexpected response of Bitbucket: " + e.getMessage(), e);
		}
	}

	/** Executes a GET request as the installation and returns the JSON response (status 200 expected). */
	private JsonNode get(String url) throws ServiceCallException, StorageException {
		HttpGet request = new HttpGet(url);
		request.setHeader("Authorization", "Bearer " + getInstallationToken());
		request.setHeader("Accept", "application/json");
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder().build()) {
			HttpResponse response = client.execute(request);
			String body = "";
			if (response.getEntity() != null) {
				body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			}
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				throw new ServiceCallException(request.getURI(), response.getStatusLine().getReasonPhrase(), status,
						body);
			}
			return MAPPER.readTree(body);
		} catch (IOException e) {
			throw new ServiceCallException("Request to " + url + " failed: " + e.getMessage(), e);
		}
	}
}
