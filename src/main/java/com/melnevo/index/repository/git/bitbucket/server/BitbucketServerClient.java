package com.melnevo.index.repository.git.bitbucket.server;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketInstallationRepositories;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestChanges;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequestComment;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketWebHooks;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.authenticate.github.GithubMachineManClient;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.net.URLCodec;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Helper to access data from Bitbucket Server REST API. */
public class BitbucketServerClient implements ISolmeRioParameterObject {

	/**
	 * All project-level endpoints below extend this path; the version and build-status calls use
	 * other paths.
	 */
	private static final String API_URI = "/rest/api/1.0/";

	private static final String API_ENDPOINT = API_URI + "projects/";

	@JsonProperty("baseUrl")
	private final String baseUrl;

	@JsonProperty("accessToken")
	private final String accessToken;

	/**
	 * @param baseUrl  the base URL of the Bitbucket Server installation
	 * @param username the username of the Bitbucket account
	 * @param password the password of the Bitbucket account
	 */
	BitbucketServerClient(String baseUrl, String username, String password) {
		this.baseUrl = baseUrl;
		// Username and password are joined with a colon and Base64-encoded once, so a changed
		// password needs a new client. getBytes() uses the platform default charset, so non-ASCII
		// credentials may encode differently between hosts.
		accessToken = Base64.encodeBase64String((username + ":" + password).getBytes());
	}

	/** Returns the current pull request with the given ID for the given repo. */
	public BitbucketServerPullRequest.PullRequest getPullRequest(long pullRequestId, String repositoryName)
			throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId);
		// The GET requests send this header value with a leading space before "Basic", while POST
		// requests in setPostRequestHeaders do not.
		request.setHeader("Authorization", " Basic " + accessToken);

		return executeAndParseGetRequest(request, BitbucketServerPullRequest.PullRequest.class);
	}

	/** Returns all open pull requests for the given repo. */
	public List<BitbucketServerPullRequest.PullRequest> getOpenPullRequests(String repositoryName)
			throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests");
		request.setHeader("Authorization", " Basic " + accessToken);

		// Only the values of the single response page that is returned are included; later pages
		// are not fetched.
		return Arrays.asList(
				executeAndParseGetRequest(request, BitbucketServerPullRequest.PullRequests.class).getValues());
	}

	/** Returns all open pull requests for the given repo and a given source branch refId. */
	public List<BitbucketServerPullRequest.PullRequest> getOpenPullRequestsForSourceBranch(String repositoryName,
			String sourceBranchRefId) throws ServiceCallException {
		HttpGet request = new HttpGet(
				baseUrl + API_ENDPOINT + repositoryName + "/pull-requests?direction=outgoing&at=" + sourceBranchRefId);
		request.setHeader("Authorization", " Basic " + accessToken);

		return Arrays.asList(
				executeAndParseGetRequest(request, BitbucketServerPullRequest.PullRequests.class).getValues());
	}

	/** Returns information about a Bitbucket Repository identified by its full repo name (including project). */
	public BitbucketInstallationRepositories.InstallationRepository getBitbucketRepository(String repositoryName)
			throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName);
		request.setHeader("Authorization", " Basic " + accessToken);

		return executeAndParseGetRequest(request, BitbucketInstallationRepositories.InstallationRepository.class);
	}

	/** Returns all currently defined webhooks for the given repo. */
	public List<BitbucketWebHooks.WebHook> getRepositoryWebHooks(String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName + "/webhooks");
		request.setHeader("Authorization", " Basic " + accessToken);

		return Arrays.asList(executeAndParseGetRequest(request, BitbucketWebHooks.WebHooks.class).getValues());
	}

	/** Returns the version of the directly connected Bitbucket Server. */
	public String getServerVersion() throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_URI + "application-properties");
		request.setHeader("Authorization", " Basic " + accessToken);

		// Only the version field of the application properties is read.
		return executeAndParseGetRequest(request, BitbucketVersionInformation.class).version;
	}

	/** Creates a web hook at the given repo, that will be called in case one of the given events occurs. */
	public void createRepositoryWebHook(String repositoryName, String webHookUrl, String[] webHookEvents)
			throws ServiceCallException, UnsupportedEncodingException {
		// The hook is always named "Melnevo Web Hook" and created with the last flag set to
		// true.
		BitbucketWebHooks.WebHook hook = new BitbucketWebHooks.WebHook("Melnevo Web Hook", webHookUrl,
				webHookEvents, true);

		HttpPost postRequest = new HttpPost(baseUrl + API_ENDPOINT + repositoryName + "/webhooks");
		processPostRequest(postRequest, hook);
	}

	/** Creates a new status for the given commit hash and status. */
	public void postNewCommitStatus(CommitStatus status, String commit)
			throws UnsupportedEncodingException, ServiceCallException {
		// Build statuses go to a separate REST path keyed only by commit hash, without a
		// repository name.
		HttpPost postRequest = new HttpPost(baseUrl + "/rest/build-status/1.0/commits/" + commit);
		processPostRequest(postRequest, status);
	}

	/** Returns a list of all changes for the given pull request within the given repo. */
	public BitbucketPullRequestChanges.PullRequestChanges getPullRequestChanges(String repositoryName,
			long pullRequestId) throws ServiceCallException {
		HttpGet request = new HttpGet(
				baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/changes");
		request.setHeader("Authorization", " Basic " + accessToken);

		return executeAndParseGetRequest(request, BitbucketPullRequestChanges.PullRequestChanges.class);
	}

	/** Returns a list of all comments for the given pull request within the given repo at the given path. */
	public List<BitbucketServerPullRequestComment.PullRequestComment> getPullRequestCommentsForPath(
			String repositoryName, long pullRequestId, String path) throws ServiceCallException {
		HttpGet request = new HttpGet(
				baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/comments?path="
						+ new String(URLCodec.encodeUrl(null, path.getBytes(StandardCharsets.UTF_8)),
								StandardCharsets.US_ASCII));
		request.setHeader("Authorization", " Basic " + accessToken);

		return Arrays.asList(executeAndParseGetRequest(request,
				BitbucketServerPullRequestComment.PullRequestComments.class).getValues());
	}

	/**
	 * Deletes the given pull request comment at the give comment version at the given repo and pull request
	 * identifiers.
	 */
	public void deletePullRequestComment(String repositoryName, long pullRequestId, long commentId, long commentVersion)
			throws ServiceCallException {
		// The comment version must be the current one held by the server, which is why the caller
		// passes it with the id.
		HttpDelete deleteRequest = new HttpDelete(
				baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/comments/" + commentId
						+ "?version=" + commentVersion);
		deleteRequest.setHeader("Authorization", " Basic " + accessToken);

		BitbucketUtils.executeDeleteRequest(deleteRequest);
	}

	/** Creates the given pull request comment within the given repo and pull request identifiers. */
	public void postPullRequestComment(String repositoryName, long pullRequestId,
									   BitbucketServerPullRequestComment.PullRequestInlineComment comment)
			throws ServiceCallException, UnsupportedEncodingException {
		HttpPost postRequest = new HttpPost(
				baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/comments");
		processPostRequest(postRequest, comment);
	}

	/** Processes the given object and sets it as the post requests content. */
	private void processPostRequest(HttpPost postRequest, Object objectToSerialize)
			throws UnsupportedEncodingException, ServiceCallException {
		setPostRequestHeaders(postRequest);
		BitbucketUtils.executePostRequest(postRequest, objectToSerialize);
	}

	/** Sets all request headers necessary to perform a POST request. */
	private void setPostRequestHeaders(HttpPost postRequest) {
		postRequest.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
		// X-Atlassian-Token "no-check" turns off the server's XSRF check, without which these
		// POSTs from outside a browser would be rejected.
		postRequest.addHeader("Authorization", "Basic " + accessToken);
		postRequest.addHeader("X-Atlassian-Token", "no-check");
	}

	/** Processes the sent request to the Bitbucket API and parses the received data. */
	private static <T> T executeAndParseGetRequest(HttpRequestBase request, Class<T> expectedType)
			throws ServiceCallException {
		// Any status other than 200 counts as a failure; the GitHub client's generic request
		// helper is reused for parsing.
		return GithubMachineManClient.executeAndParseRequest(request, HttpStatus.SC_OK, expectedType, null,
				ContentType.APPLICATION_JSON.toString());
	}

	/** Desired Model for the API Response from the /rest/api/1.0/application-properties call. */
	public static class BitbucketVersionInformation {
		/** the version of the currently connected Bitbucket Server. */
		@JsonProperty("version")
		private String version;
	}

}
