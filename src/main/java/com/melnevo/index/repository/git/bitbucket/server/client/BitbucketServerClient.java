/*
 * Wraps the Bitbucket Server REST API for one server, building endpoint URLs from the base URL and
 * a repository path and sending authenticated GET, PUT, POST and DELETE requests. Reads go through
 * executeAndParseGetRequest, which retries when the server answers 429. List endpoints go through
 * executeAndParseGetRequestWithPagination, which adds a page limit, follows start offsets and
 * merges every page's values into the last page object. Writes go through processPutOrPostRequest
 * or processDeleteRequest, mostly wrapped in MergeRequestUtils.performServiceCallWithLogging, and
 * BitbucketUtils serializes and executes them. The only state is the base URL and the encoded
 * credential, both fixed at construction.
 */
package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories.InstallationRepository;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerCodeInsightAnnotation.CodeInsightAnnotation;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerCodeInsightAnnotation.CodeInsightAnnotations;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestComment.PullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestComment.PullRequestComments;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestComment.PullRequestInlineComment;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerCodeInsightReport.CodeInsightReport;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerCodeStatus.CodeStatus;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest.BitbucketPullRequestDescription;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest.PullRequest;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest.PullRequests;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest.Reviewer;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestChanges.PullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequestDiffs.PullRequestDiffs;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerWebHooks.WebHook;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerWebHooks.WebHooks;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class handles the client communication with Bitbucket server.
 */
public class BitbucketServerClient {

	/**
	 * Root of the core REST API; API_ENDPOINT and the application-properties URL are built on it.
	 */
	private static final String API_URI = "/rest/api/1.0/";

	/**
	 * Already ends with "projects/", so the insight methods append the repository path directly
	 * after it.
	 */
	private static final String API_INSIGHTS = "/rest/insights/1.0/projects/";

	/**
	 * Resolves to "/rest/api/1.0/projects/", the prefix for every repository-scoped call.
	 */
	private static final String API_ENDPOINT = API_URI + "projects/";

	/**
	 * hasReport, createReport, postCodeInsightAnnotation and deleteReport all address the report
	 * stored under this key for a commit, so they act on the same report.
	 */
	private static final String INSIGHT_KEY = "melnevo-report";

	/** Page size requested for paginated requests. */
	private static final int PAGE_LIMIT = 10000;

	/**
	 * Delays in seconds before retrying a request that was rejected with status
	 * 429 (too many requests).
	 */
	private static final int[] RETRY_DELAYS = { 1, 2, 4 };

	@JsonProperty("baseUrl")
	private final String baseUrl;

	/**
	 * Holds the Base64 form of "username:password" rather than a token issued by the server, and
	 * is sent after "Basic" on every request.
	 */
	@JsonProperty("accessToken")
	private final String accessToken;

	public BitbucketServerClient(String baseUrl, String username, String password) {
		this.baseUrl = baseUrl;
		// For example, username "a" and password "b" give the bytes of "a:b", which encode to
		// "YTpi".
		this.accessToken = Base64.encodeBase64String((username + ":" + password).getBytes());
	}

	public PullRequest getPullRequest(long pullRequestId, String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(getApiPullRequestUrl(pullRequestId, repositoryName));
		// GET requests set the Authorization header themselves because executeAndParseGetRequest
		// adds no headers.
		request.setHeader("Authorization", " Basic " + accessToken);
		return executeAndParseGetRequest(request, PullRequest.class);
	}

	private String getApiPullRequestUrl(long pullRequestId, String repositoryName) {
		// repositoryName is inserted verbatim after "projects/", so it must already carry every
		// path segment the server expects between the project and "/pull-requests". For id 7 and
		// repository path "P/repos/r" this gives
		// "{base}/rest/api/1.0/projects/P/repos/r/pull-requests/7".
		return baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId;
	}

	public String getHtmlPullRequestUrl(long pullRequestId, String repositoryName) {
		// Same path as the REST URL but without the "/rest/api/1.0" prefix, so it points at the
		// pull request's page in a browser.
		return baseUrl + "/projects/" + repositoryName + "/pull-requests/" + pullRequestId;
	}

	/** Returns all open pull requests on a repository. */
	public List<PullRequest> getOpenPullRequests(String repositoryName) throws ServiceCallException {
		// Has no query string yet, so the pagination helper appends "?limit=10000".
		String pullRequestsUrl = baseUrl + API_ENDPOINT + repositoryName + "/pull-requests";
		PullRequests pullRequests = executeAndParseGetRequestWithPagination(pullRequestsUrl, accessToken,
				PullRequests.class);

		// Holds the values of all fetched pages, not just the first.
		return pullRequests.getValues();
	}

	/**
	 * Returns all PRs on the given repository which have the branch with the given
	 * branch ref ID as source branch.
	 */
	public List<PullRequest> getOpenPullRequestsForSourceBranch(String repositoryName, String sourceBranchRefId)
			throws ServiceCallException {
		// The branch ref is URL-encoded because it holds slashes. Because the URL starts its query
		// with "?direction=", the pagination helper adds the limit with "&".
		String pullRequestsUrl = baseUrl + API_ENDPOINT + repositoryName + "/pull-requests?direction=outgoing&at="
				+ UrlUtils.encodeToUtf8(sourceBranchRefId);

		PullRequests pullRequests = executeAndParseGetRequestWithPagination(pullRequestsUrl, accessToken,
				PullRequests.class);

		return pullRequests.getValues();
	}

	public InstallationRepository getBitbucketRepository(String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName);
		request.setHeader("Authorization", " Basic " + accessToken);
		return executeAndParseGetRequest(request, InstallationRepository.class);
	}

	public List<WebHook> getRepositoryWebHooks(String repositoryName) throws ServiceCallException {
		String webhooksUrl = baseUrl + API_ENDPOINT + repositoryName + "/webhooks";
		// Webhooks use the same paginated container pattern as pull requests.
		WebHooks pullRequests = executeAndParseGetRequestWithPagination(webhooksUrl, accessToken, WebHooks.class);
		return pullRequests.getValues();
	}

	/** Returns the repo's HTTP clone URL. */
	public Optional<String> getRepositoryHttpCloneUrl(String repositoryName) throws ServiceCallException {
		// Fetches the same resource as getBitbucketRepository but returns only the clone URL taken
		// from it.
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName);
		request.setHeader("Authorization", " Basic " + accessToken);
		InstallationRepository repo = executeAndParseGetRequest(request, InstallationRepository.class);
		return repo.getCloneUrl();
	}

	public String getServerVersion() throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_URI + "application-properties");
		request.setHeader("Authorization", " Basic " + accessToken);
		// The version comes from the "version" field of the application-properties response,
		// mapped by BitbucketVersionInformation.
		return executeAndParseGetRequest(request, BitbucketVersionInformation.class).version;
	}

	public void createRepositoryWebHook(String repositoryName, String webHookUrl, String[] webHookEvents)
			throws ServiceCallException {
		// Create and update send the same fixed name and flag, so an update rewrites the name, the
		// URL and the event list together.
		WebHook payload = new WebHook("Melnevo Web Hook", webHookUrl, webHookEvents, true);
		HttpPost postRequest = new HttpPost(baseUrl + API_ENDPOINT + repositoryName + "/webhooks");

		// The events joined with ", " are passed as context to the logging wrapper. The lambda
		// ignores its argument and only runs the POST.
		MergeRequestUtils.performServiceCallWithLogging("reply to discussion", postRequest.getURI().toString(),
				StringUtils.concat(webHookEvents, ", "), v -> processPutOrPostRequest(postRequest, payload));
	}

	public void updateRepositoryWebHook(int webHookId, String repositoryName, String webHookUrl, String[] webHookEvents)
			throws ServiceCallException {
		WebHook payload = new WebHook("Melnevo Web Hook", webHookUrl, webHookEvents, true);
		HttpPut putRequest = new HttpPut(baseUrl + API_ENDPOINT + repositoryName + "/webhooks/" + webHookId);

		MergeRequestUtils.performServiceCallWithLogging("update webhook", putRequest.getURI().toString(),
				StringUtils.concat(webHookEvents, ", "), v -> processPutOrPostRequest(putRequest, payload));
	}

	public void postNewCommitStatus(CommitStatus status, String commit) throws ServiceCallException {
		// The build-status endpoint is addressed by commit alone, so no repository path is part of
		// the URL.
		HttpPost postRequest = new HttpPost(baseUrl + "/rest/build-status/1.0/commits/" + commit);
		MergeRequestUtils.performServiceCallWithLogging("post status: " + status.getName() + ", " + status.getDescription(),
				postRequest.getURI().toString(), commit, v -> processPutOrPostRequest(postRequest, status));
	}

	public void putPullRequestDescription(String repositoryName, long pullRequestId, int lastVersion,
			String newDescription, Reviewer[] reviewers) throws ServiceCallException {
		HttpPut putRequest = new HttpPut(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId);
		// Not wrapped in the logging helper, so a failure reaches the caller directly. lastVersion
		// is sent with the new description and reviewers, which lets the server refuse the update
		// when the pull request changed after the caller read it.
		processPutOrPostRequest(putRequest, new BitbucketPullRequestDescription(pullRequestId, lastVersion,
				newDescription, reviewers));
	}

	public PullRequestChanges getPullRequestChanges(String repositoryName, long pullRequestId)
			throws ServiceCallException {
		String uri = baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/changes";
		// Returns the container whose values hold the changes from every page.
		return executeAndParseGetRequestWithPagination(uri, accessToken, PullRequestChanges.class);
	}

	public PullRequestDiffs getPullRequestDiff(String repositoryName, long pullRequestId) throws ServiceCallException {
		HttpGet request = new HttpGet(
				baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/diff");
		request.setHeader("Authorization", " Basic " + accessToken);
		return executeAndParseGetRequest(request, PullRequestDiffs.class);
	}
	
	public List<PullRequestComment> getPullRequestCommentsForPath(String repositoryName, long pullRequestId,
			String path) throws ServiceCallException {
		// The URL already contains a query parameter, so the page limit is appended with '&'
		String pullRequestsUrl = baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId
				+ "/comments?path=" + UrlUtils.encodeToUtf8(path);
		// The file path is encoded so that slashes and spaces stay inside the single "path" value.
		PullRequestComments comments = executeAndParseGetRequestWithPagination(pullRequestsUrl, accessToken,
				PullRequestComments.class);
		return comments.getValues();
	}
	
	public void deletePullRequestComment(String repositoryName, long pullRequestId, long commentId, long commentVersion)
			throws ServiceCallException {
		// The comment's version goes in the query string, so the delete names the exact revision
		// the caller last saw.
		HttpDelete deleteRequest = new HttpDelete(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/"
				+ pullRequestId + "/comments/" + commentId + "?version=" + commentVersion);

		MergeRequestUtils.performServiceCallWithLogging("delete comment", deleteRequest.getURI().toString(),
				pullRequestId, v -> processDeleteRequest(deleteRequest));
	}

	private void processDeleteRequest(HttpDelete deleteRequest) throws ServiceCallException {
		// Delete requests carry only Authorization, with no Content-Type or XSRF header, because
		// they send no body.
		deleteRequest.setHeader("Authorization", " Basic " + accessToken);
		BitbucketUtils.executeDeleteRequest(deleteRequest);
	}

	/**
	 * Posts the given annotation to the code insight report of the given commit.
	 */
	public void postCodeInsightAnnotation(String repositoryName, long pullRequestId,
			CodeInsightAnnotation annotation, String commit)
			throws ServiceCallException, UnsupportedEncodingException {
		// Relative path under the insights root, ending at the shared report key's annotations.
		String url = repositoryName + "/commits/" + commit + "/reports/" + INSIGHT_KEY + "/annotations";
		HttpPost postRequest = new HttpPost(baseUrl + API_INSIGHTS + url);
		// The single annotation is wrapped in a CodeInsightAnnotations container before it is
		// sent. pullRequestId is used only as logging context.
		MergeRequestUtils.performServiceCallWithLogging("post comment: " + annotation.getMessage(),
				postRequest.getURI().toString(), pullRequestId,
				v -> processPutOrPostRequest(postRequest, new CodeInsightAnnotations(annotation)));
	}

	/**
	 * Posts the [comment] as a new comment to the discussion on the pull request
	 * with the given [pullRequestId].
	 */
	public void postPullRequestComment(String repositoryName, long pullRequestId, PullRequestInlineComment comment)
			throws ServiceCallException, UnsupportedEncodingException {
		HttpPost postRequest = new HttpPost(
				baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/comments");

		MergeRequestUtils.performServiceCallWithLogging("post comment: " + comment.text, postRequest.getURI().toString(),
				pullRequestId, v -> processPutOrPostRequest(postRequest, comment));
	}

	/** Checks if our report for the current commit already exists. */
	public boolean hasReport(String repositoryName, String commit) {
		// Targets the same report URL that createReport writes and deleteReport removes.
		HttpGet request = new HttpGet(
				baseUrl + API_INSIGHTS + repositoryName + "/commits/" + commit + "/reports/" + INSIGHT_KEY);
		request.setHeader("Authorization", " Basic " + accessToken);
		try {
			// Any ServiceCallException, including a 404 or a 429 that persists through the last
			// retry, gives false. So false means the report was not found or could not be read.
			return executeAndParseGetRequest(request, CodeInsightReport.class) != null;
		} catch (ServiceCallException ignored) {
			return false;
		}
	}

	public void createReport(String repositoryName, String commit, String link, String logoUrl)
			throws ServiceCallException {
		// The details text names the commit so that each commit's report identifies itself.
		CodeInsightReport report = new CodeInsightReport("Melnevo",
				"This Melnevo report contains all warnings related to commit " + commit + ".", link, logoUrl);
		// PUT on this URL addresses the report stored under INSIGHT_KEY for the commit.
		final String url = repositoryName + "/commits/" + commit + "/reports/" + INSIGHT_KEY;
		HttpPut putRequest = new HttpPut(baseUrl + API_INSIGHTS + url);

		MergeRequestUtils.performServiceCallWithLogging("Create code insight report: " + INSIGHT_KEY,
				putRequest.getURI().toString(), commit, v -> processPutOrPostRequest(putRequest, report));
	}

	public void deleteReport(String repositoryName, String commit) throws ServiceCallException {
		final String url = repositoryName + "/commits/" + commit + "/reports/" + INSIGHT_KEY;

		// Removes the report under the shared key through the same helper used for comment
		// deletion.
		HttpDelete delRequest = new HttpDelete(baseUrl + API_INSIGHTS + url);

		MergeRequestUtils.performServiceCallWithLogging("Delete code insight report: " + INSIGHT_KEY,
				delRequest.getURI().toString(), commit, v -> processDeleteRequest(delRequest));
	}

	/**
	 * Posts the [comment] as a new comment to the discussion on the pull request
	 * with the given [pullRequestId].
	 */
	public void postPullRequestComment(String repositoryName, long pullRequestId, PullRequestComment comment)
			throws ServiceCallException {
		// This overload sends a general comment object, while the other one sends an inline
		// comment; both POST to the same comments endpoint.
		HttpPost postRequest = new HttpPost(
				baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/comments");

		MergeRequestUtils.performServiceCallWithLogging("post comment: " + comment.getText(),
				postRequest.getURI().toString(), pullRequestId, v -> processPutOrPostRequest(postRequest, comment));
	}


	/**
	 * Updates the review status of the pull request with the specified id for the
	 * specified user
	 */
	public void putPullRequestReview(String repositoryName, long pullRequestId, String userSlug, CodeStatus codeStatus) throws ServiceCallException {
		// userSlug selects the participant whose review status the PUT body sets.
		HttpPut putRequest = new HttpPut(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId
				+ "/participants/" + userSlug);
		MergeRequestUtils.performServiceCallWithLogging("post review: " + codeStatus.status,
				putRequest.getURI().toString(), pullRequestId, v -> processPutOrPostRequest(putRequest, codeStatus));
	}

	private void processPutOrPostRequest(HttpEntityEnclosingRequestBase request, Object bodyObject)
			throws ServiceCallException {
		// Headers must be set before execution because BitbucketUtils only sends the request with
		// the given body.
		setPutAndPostRequestHeaders(request);
		BitbucketUtils.executePutOrPostRequest(request, bodyObject);
	}

	private void setPutAndPostRequestHeaders(HttpEntityEnclosingRequestBase request) {
		// The body produced by BitbucketUtils is sent as JSON. addHeader appends rather than
		// replaces, so each request object should pass through here only once, and every write
		// method builds a new one.
		request.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
		// The special header 'X-Atlassian-Token': 'no-check' disables the XSRF check
		request.addHeader(HttpHeaders.AUTHORIZATION, "Basic " + accessToken);
		request.addHeader("X-Atlassian-Token", "no-check");
	}

	/**
	 * Matches "?" followed by letters and "=", such as "?path=" or "?direction=", and is used to
	 * detect an existing query string. Parameter names with digits or other characters do not
	 * match.
	 */
	private static final Pattern QUERY_PARAM_PATTERN = Pattern.compile("\\?[a-zA-Z]+=");

	/**
	 * Executes a GET request on the given URL and collects the values of all
	 * result pages.
	 */
	private static <T extends BitbucketServerPagination<S>, S> T executeAndParseGetRequestWithPagination(String url,
			String accessToken, Class<T> dataContainerClass) throws ServiceCallException {
		// The limit is appended once, so every page request below reuses a URL that already has a
		// query string.
		url = appendPageLimitParameterToUrl(url);
		HttpGet request = new HttpGet(url);
		request.setHeader("Authorization", " Basic " + accessToken);
		T receivedObject = executeAndParseGetRequest(request, dataContainerClass);

		// Copies the first page's values into a growable list that collects all pages.
		List<S> values = new ArrayList<>(receivedObject.getValues());

		// Loops until the server reports no further page. For "{base}/webhooks" the first request
		// is "{base}/webhooks?limit=10000", and a nextPageStart of 10000 makes the next request
		// "{base}/webhooks?limit=10000&start=10000".
		while (receivedObject.hasNextPage()) {
			request = new HttpGet(url + "&start=" + receivedObject.getNextPageStart());
			request.setHeader("Authorization", " Basic " + accessToken);
			receivedObject = executeAndParseGetRequest(request, dataContainerClass);
			values.addAll(receivedObject.getValues());
		}

		// The last page object is returned with its values replaced by the merged list, so its
		// other paging fields describe only the last page.
		receivedObject.setValues(values);
		return receivedObject;
	}

	private static String appendPageLimitParameterToUrl(String url) {
		// Decides whether the limit joins an existing query string or starts a new one.
		boolean containsQueryParam = QUERY_PARAM_PATTERN.matcher(url).find();

		if (containsQueryParam) {
			url += "&";
		} else {
			url += "?";
		}

		// For example, "x/comments?path=a" becomes "x/comments?path=a&limit=10000" and
		// "x/webhooks" becomes "x/webhooks?limit=10000".
		return url + "limit=" + PAGE_LIMIT;
	}

	private static <T> T executeAndParseGetRequest(HttpRequestBase request, Class<T> dataContainerClass) throws ServiceCallException {

		// Each delay allows one attempt, so there are up to three tries with 1, 2 and 4 seconds of
		// sleep after each 429, followed by a final attempt below. The worst case is four calls
		// and 7 seconds asleep.
		for (int delay : RETRY_DELAYS) {
			try {
				// Only status 200 with a JSON body counts as success. Any other status surfaces as
				// a ServiceCallException.
				return HttpClientUtils.executeAndParseRequest(request, HttpStatus.SC_OK, dataContainerClass, null, ContentType.APPLICATION_JSON.toString());
			} catch (ServiceCallException e) {
				// 429: too many requests
				if (e.getStatusCode() == 429) {
					try {
						// The delay is in seconds, so it is scaled to milliseconds. The 2 in the
						// table gives a 2000 ms sleep.
						Thread.sleep(1000L * delay);
					} catch (InterruptedException interruptedException) {
						// An interruption ends the retries at once and goes straight to the final
						// attempt.
						break;
					}
				} else {
					// Errors other than 429 are rethrown at once without retrying.
					throw e;
				}
			}
		}
		// Last attempt outside the loop, so a fourth 429 or any other failure reaches the caller
		// unchanged.
		return HttpClientUtils.executeAndParseRequest(request, HttpStatus.SC_OK, dataContainerClass, null, ContentType.APPLICATION_JSON.toString());
	}

	/**
	 * Maps the "version" field that getServerVersion reads from the application-properties
	 * response.
	 */
	private static class BitbucketVersionInformation {
		@JsonProperty("version")
		private String version;
	}
}
