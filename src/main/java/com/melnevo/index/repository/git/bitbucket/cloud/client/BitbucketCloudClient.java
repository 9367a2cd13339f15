package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.google.common.base.Charsets;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination.BitbucketCloudPaginatedPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination.BitbucketCloudPaginatedRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination.BitbucketCloudPaginationReader;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequestCommit;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReport;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReportAnnotation;

import java.util.List;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client class for communicating with the bitbucket cloud REST API.
 */
public class BitbucketCloudClient {
	/**
	 * The username to authenticate to Bitbucket's git repos.
	 */
	public static final String GIT_USERNAME = "x-token-auth";
	/**
	 * The URL for the bitbucket api
	 */
	public static final String API_URL = "https://api.bitbucket.org";
	/**
	 * The base URL of the api the requests are sent to.
	 */
	private final String apiUrl;

	/**
	 * The referenced tenant installation of bitbucket.
	 */
	private final BitbucketCloudInstallationIndex.BitbucketInstallation installation;
	/**
	 * Index which holds the access tokens which this client uses for requests at bitbucket.
	 */
	private final AccessTokenIndex accessTokenIndex;

	/**
	 * The URL part and base path to fetch repositories in a workspace
	 */
	private static final String API_PATH_REPOSITORIES = "repositories";

	/**
	 * Creates an Bitbucket REST API client for communicating with the bitbucket api.
	 *
	 * @param installation     the bitbucket installation containing the referenced tenant and access credentials.
	 * @param accessTokenIndex index containing the encrypted access credentials at bitbucket.
	 */
	public BitbucketCloudClient(BitbucketCloudInstallationIndex.BitbucketInstallation installation, AccessTokenIndex accessTokenIndex) {
		// Uses the public Bitbucket Cloud API root. The other constructor lets a different root be
		// passed in.
		this(API_URL, installation, accessTokenIndex);
	}

	/**
	 * Creates an Bitbucket REST API client for communicating with the bitbucket api.
	 *
	 * @param apiUrl           the api url where the requests get sent too.
	 * @param installation     the bitbucket installation containing the referenced tenant and access credentials.
	 * @param accessTokenIndex index containing the encrypted access credentials at bitbucket.
	 */
	public BitbucketCloudClient(String apiUrl, BitbucketCloudInstallationIndex.BitbucketInstallation installation,
			AccessTokenIndex accessTokenIndex) {
		this.apiUrl = apiUrl;
		this.installation = installation;
		this.accessTokenIndex = accessTokenIndex;
	}

	/**
	 * Returns the complete API URL for the provided path segment
	 */
	private String getApiUrl(String... parts) {
		return apiUrl + "/2.0/" + String.join("/", parts) + "/";
	}

	/**
	 * Gets for the referenced tenant of this client the installation token, receiving a new one, if the current one is
	 * invalid.
	 */
	public String getInstallationToken() throws ServiceCallException, StorageException {
		return BitbucketCloudUtils.getInstallationToken(accessTokenIndex, installation);
	}

	/**
	 * Gets the {@link BitbucketCloudRepository} with the provided repository name.
	 */
	public BitbucketCloudRepository getInstallationRepository(String repository)
			throws ServiceCallException, StorageException {
		String url = getApiUrl(API_PATH_REPOSITORIES, BitbucketCloudUtils.getUrlSafeFullRepositoryName(repository));
		HttpGet request = createGetRequestAndSetAuthHeader(url);
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudRepository.class);
	}

	/**
	 * Gets all open pull requests for the provided repository.
	 *
	 * <p>This will automatically paginate and retrieve all accessible PRs.</p>
	 *
	 * @param repositoryFullName can be gotten from {@link BitbucketCloudRepository#getFullName()}
	 */
	public List<BitbucketCloudPullRequest> getAllOpenPullRequests(String repositoryFullName) throws ServiceCallException, StorageException,
			JsonSerializationException {
		String firstPageUrl = getApiUrl(API_PATH_REPOSITORIES, BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryFullName),"pullrequests");
		// All pages are fetched before filtering, so the request count grows with every pull
		// request in the repository, whatever its state. The returned list is unmodifiable because
		// it comes from toList().
		return BitbucketCloudPaginationReader.getAllObjects(firstPageUrl, this::getPullRequestPaginationPage).stream()
				.filter(pr -> pr.getState() == BitbucketCloudPullRequest.BitbucketCloudPullRequestStates.OPEN)
				.toList();
	}

	/**
	 * Gets all the pull request from the pagination at the given url
	 *
	 * @param url a url which points to a pagination page for pull requests
	 * @return a result page containing pull requests and the next pagination url, if present.
	 * @apiNote Does not filter any of the pull requests returned from the backend.
	 */
	private BitbucketCloudPaginatedPullRequest getPullRequestPaginationPage(String url) throws ServiceCallException, StorageException {
		HttpGet request = createGetRequestAndSetAuthHeader(url);
		return executeAndParseRequest(request, HttpStatus.SC_OK , BitbucketCloudPaginatedPullRequest.class);
	}

	/**
	 * Gets the {@link BitbucketCloudPullRequest} by the pull request id for the provided repository.
	 *
	 * @param  repositoryFullName can be gotten from {@link BitbucketCloudRepository#getFullName()}
	 * @param  id is the id of the pull request.
	 */
	public BitbucketCloudPullRequest getPullRequest(String repositoryFullName, long id) throws ServiceCallException, StorageException {
		String url = getApiUrl(API_PATH_REPOSITORIES, BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryFullName), "pullrequests", Long.toString(id));
		HttpGet request = createGetRequestAndSetAuthHeader(url);
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudPullRequest.class);
	}

	/**
	 * Gets the workspace for the provided workspace UUID.
	 *
	 * @param workspaceUuid can be gotten from {@link BitbucketCloudRepository#getWorkspace()}
	 */
	public BitbucketCloudWorkspace getWorkspace(String workspaceUuid) throws ServiceCallException, StorageException {
		// The workspace id goes through the same URL-safe conversion as full repository names.
		String url = getApiUrl("workspaces", BitbucketCloudUtils.getUrlSafeFullRepositoryName(workspaceUuid));
		HttpGet request = createGetRequestAndSetAuthHeader(url);
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudWorkspace.class);
	}

	/**
	 * Creates the default pull request url https://bitbucket.org/[workspaceuuid]/[repository]/pull-requests/[id]
	 *
	 * @param repositoryFullName can be gotten from {@link BitbucketCloudRepository#getFullName()}
	 * @param pullRequestId long of the pull requests id used to fetch this pull request from the API.
	 * @return url for the UI of bitbucket.
	 */
	public static String getPullRequestUrl(String repositoryFullName, long pullRequestId) {
		// This UI link is static and always points at bitbucket.org, even when the client talks to
		// a different apiUrl.
		return "https://bitbucket.org/" + BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryFullName) + "/pull-requests/" + pullRequestId;
	}

	/**
	 * Gets the full commit hash for a short one, if only the start of the full commit has is provided in the pipelines environment variables.
	 * The backend can be slow so don't take this call for granted when waiting for a report on bitbuckets' UI.
	 *
	 * @param repositoryFullName can be gotten from {@link BitbucketCloudRepository#getFullName()}
	 * @return the full commit hash
	 * @apiNote only the hash will be filtered from the response, e.g. to decrease latency
	 */
	public String getFullCommitHash(String repositoryFullName, String shortCommitHash) throws ServiceCallException, StorageException {
		// The query is appended after the trailing slash of getApiUrl, giving
		// ".../commit/{shortHash}/?fields=hash". Only the hash is read from the parsed response.
		String url = getApiUrl(API_PATH_REPOSITORIES, BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryFullName), "commit", shortCommitHash) + "?fields=hash";
		HttpGet request = createGetRequestAndSetAuthHeader(url);
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudPullRequestCommit.class).getHash();
	}

	/**
	 * Will post a new commit status to the provided repository and commit.
	 *
	 * @param commitStatus     status to post.
	 * @param repositoryFullName can be gotten from {@link BitbucketCloudRepository#getFullName()}
	 * @param commit           commit name where the status will be posted too
	 *
	 * @see BitbucketCloudClientHelper#postNewCommitStatus(CommitStatus, String)
	 */
	public void postCommitStatus(CommitStatus commitStatus, String repositoryFullName, String commit) throws ServiceCallException, StorageException {
		String url = getApiUrl(API_PATH_REPOSITORIES, BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryFullName), "commit", commit, "statuses/build");
		 HttpPost postRequest = createPostRequestAndSetAuthHeader(url);

		// The log text is built from the status name and description before the request runs. The
		// service call lambda ignores its argument and runs the prepared POST.
		MergeRequestUtils.performServiceCallWithLogging("post status: " + commitStatus.getName() + ", " + commitStatus.getDescription(),
				postRequest.getURI().toString(), commit,
				ignored -> BitbucketUtils.executePutOrPostRequest(postRequest, commitStatus));
	}

	/**
	 * Executes the given request and parses the response to the expected type, checking the status code.
	 *
	 * @param <T>                  Type of the expected response.
	 * @param request              Request to perform.
	 * @param expectedStatusCode   Status code to check the response for.
	 * @param expectedResponseType Class of the expected response type.
	 * @return The parsed return value in the expected type.
	 */
	private static <T> T executeAndParseRequest(HttpRequestBase request, int expectedStatusCode,
			Class<T> expectedResponseType) throws ServiceCallException {
		// The expected content type passed on is JSON for every call made through this client.
		return HttpClientUtils.executeAndParseRequest(request, expectedStatusCode, expectedResponseType, null,
				ContentType.APPLICATION_JSON.toString());
	}

	/**
	 * Fetch all repositories from this workspace
	 */
	public List<BitbucketCloudRepository> getRepositoriesInWorkspace(String workspaceUuid) throws ServiceCallException,
			JsonSerializationException, StorageException {
		// The first page is "repositories/{workspace}/". Later page URLs come from the pagination
		// reader, which asks getRepositoryPaginationPage for each one.
		String firstPageUrl = getApiUrl(API_PATH_REPOSITORIES, BitbucketCloudUtils.getUrlSafeFullRepositoryName(workspaceUuid));
		return BitbucketCloudPaginationReader.getAllObjects(firstPageUrl, this::getRepositoryPaginationPage);
	}

	/**
	 * Gets all the repositories in this workspace from the pagination at the given url
	 *
	 * @param url a url which points to a pagination page for repositories in a workspace
	 * @return a result page containing repositories and the next pagination url, if present.
	 * @apiNote Does not filter any of the repositories returned from the backend or will paginate through them.
	 */
	private BitbucketCloudPaginatedRepository getRepositoryPaginationPage(String url) throws ServiceCallException, StorageException {
		HttpGet request = createGetRequestAndSetAuthHeader(url);
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudPaginatedRepository.class);
	}

	/**
	 * POST annotations for the given report
	 *
	 * @param reportId Identifier for the report
	 * @param repositoryName Workspace and repository name as one string
	 * @param commit Commit to associate with this report
	 * @param annotations List of annotations to submit
	 */
	public void postReportAnnotations(String reportId, String repositoryName, String commit,
			List<BitbucketCloudCommitReportAnnotation> annotations)
			throws ServiceCallException, StorageException {
		// The trailing slash added by getApiUrl is stripped again, so the request goes to
		// ".../reports/{reportId}/annotations" with no slash at the end.
		String url = StringUtils.stripSuffix(getApiUrl(API_PATH_REPOSITORIES, BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryName), "commit",
				commit, "reports", reportId, "annotations"), "/");
		HttpPost request = createPostRequestAndSetAuthHeader(url);
		// The entity is set on the request here, and the annotations are also handed on to
		// executePutOrPostRequest, which gets the object as well as the prepared request.
		request.setEntity(new StringEntity(JsonUtils.serializeToJSON(annotations), Charsets.UTF_8.name()));
		BitbucketUtils.executePutOrPostRequest(request, annotations);
	}

	/**
	 * PUT a new report for the given commit
	 *
	 * @param reportId Identifier for the report
	 * @param repositoryName Workspace and repository name as one string
	 * @param commit Commit to associate with this report
	 * @param report Report object to submit
	 */
	public BitbucketCloudCommitReport postCommitReport(String reportId, String repositoryName, String commit, BitbucketCloudCommitReport report)
			throws ServiceCallException, StorageException {
		// The trailing slash is stripped so the report is addressed as
		// ".../commit/{commit}/reports/{reportId}". The same URL shape is used by deleteReport, so
		// both methods act on the same report resource.
		String url = StringUtils.stripSuffix(getApiUrl(API_PATH_REPOSITORIES, BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryName), "commit",
				commit, "reports", reportId), "/");
		HttpPut request = createPutRequestAndSetAuthHeader(url);
		request.setEntity(new StringEntity(JsonUtils.serializeToJSON(report), Charsets.UTF_8.name()));
		// Only status 200 is accepted as success. Any other status code surfaces through the
		// shared HTTP helper rather than being returned to the caller.
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudCommitReport.class);
	}

	/**
	 * PUT to the endpoint to update pull request data
	 * <p>
	 * This expects bitbucket to completely replace our values with the provided updated object.
	 *
	 * @param repositoryName Workspace and repository name as one string
	 * @param pullRequest Pull request object to submit
	 */
	public BitbucketCloudPullRequest putUpdatePullRequest(String repositoryName, BitbucketCloudPullRequest pullRequest)
			throws ServiceCallException, StorageException {
		// The pull request id from the submitted object decides which pull request is replaced.
		// The body is the whole serialized object, so fields left unset in it are sent as they
		// are.
		String url = StringUtils.stripSuffix(getApiUrl(API_PATH_REPOSITORIES, BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryName), "pullrequests",
				Long.toString(pullRequest.getId())), "/");
		HttpPut request = createPutRequestAndSetAuthHeader(url);
		request.setEntity(new StringEntity(JsonUtils.serializeToJSON(pullRequest), Charsets.UTF_8.name()));
		return executeAndParseRequest(request, HttpStatus.SC_OK, BitbucketCloudPullRequest.class);
	}

	/**
	 * Returns GET {@link HttpGet} request with added bearer token authorization.
	 *
	 * @return an {@link HttpGet} object with the authorization header set.
	 */
	private HttpGet createGetRequestAndSetAuthHeader(String url) throws StorageException, ServiceCallException {
		HttpGet request = new HttpGet(url);
		// The header value starts with a space before "Bearer". A fresh token is fetched each time
		// a request is built, so every request carries whatever token the index holds at that
		// moment.
		request.setHeader(HttpHeaders.AUTHORIZATION, " Bearer " + getInstallationToken());
		return request;
	}

	/**
	 * Returns PUT {@link HttpPut} request with added bearer token authorization.
	 *
	 * @return an {@link HttpPut} object with the authorization header set.
	 */
	private HttpPut createPutRequestAndSetAuthHeader(String url) throws StorageException, ServiceCallException {
		HttpPut request = new HttpPut(url);
		request.setHeader(HttpHeaders.AUTHORIZATION, " Bearer " + getInstallationToken());
		request.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
		return request;
	}

	/**
	 * Returns POST {@link HttpPost} request with added bearer token authorization.
	 *
	 * @return an {@link HttpPost} object with the authorization header set.
	 */
	private HttpPost createPostRequestAndSetAuthHeader(String url) throws StorageException, ServiceCallException {
		HttpPost request = new HttpPost(url);
		request.setHeader(HttpHeaders.AUTHORIZATION, " Bearer " + getInstallationToken());
		request.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
		return request;
	}

	/**
	 * Returns DELETE {@link HttpDelete} request with added bearer token authorization.
	 *
	 * @return an {@link HttpDelete} object with the authorization header set.
	 */
	private HttpDelete createDeleteRequestAndSetAuthHeader(String url) throws ServiceCallException, StorageException {
		HttpDelete request = new HttpDelete(url);
		request.setHeader(HttpHeaders.AUTHORIZATION, " Bearer " + getInstallationToken());
		return request;
	}

	/**
	 * Delete a report created with the given commit
	 *
	 * @param reportId Identifier for the report
	 * @param repositoryName Workspace and repository name as one string
	 * @param commit Commit to associate with this report
	 */
	public void deleteReport(String reportId, String repositoryName, String commit)
			throws ServiceCallException, StorageException {
		String url = StringUtils.stripSuffix(getApiUrl(API_PATH_REPOSITORIES, BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryName), "commit",
				commit, "reports", reportId), "/");
		HttpDelete request = createDeleteRequestAndSetAuthHeader(url);
		// The DELETE carries no content type, because no body is sent.
		BitbucketUtils.executeDeleteRequest(request);
	}
}
