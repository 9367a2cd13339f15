package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.core.rest.HttpPaginationUtils;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabHook;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;
import com.melnevo.index.repository.git.gitlab.data.GitLabProjectUser;
import com.melnevo.index.repository.git.gitlab.data.GitLabUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client for invoking the GitLab REST API.
 */
public class GitLabClient {

	/** The GitLab access level of a project maintainer. */
	public static final int MAINTAINER_ACCESS_LEVEL = 40;

	private static final String API_ENDPOINT = "api/v4/";

	/** The GitLab server's API URL, with a trailing slash. */
	private final String apiBaseUrl;

	/** The GitLab server's URL (without {@link #API_ENDPOINT}), with a trailing slash. */
	private final String baseUrl;

	/** The GitLab access token to authenticate with. */
	private final String accessToken;

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public GitLabClient(String baseUrl, String accessToken) {
		// The trailing slash is required because every URL below is built by plain concatenation.
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		apiBaseUrl = this.baseUrl + API_ENDPOINT;
		this.accessToken = accessToken;
	}

	/** Retrieves all information the API offers on the project with the given full name. */
	public GitLabProject getProject(String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(apiBaseUrl + "projects/" + encodeRepository(repositoryName));
		return executeAndParseRequest(request, GitLabProject.class);
	}

	/** Lists all project webhooks. */
	public List<GitLabHook> listProjectHooks(String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(apiBaseUrl + "projects/" + encodeRepository(repositoryName) + "/hooks");
		return Arrays.asList(executeAndParseRequest(request, GitLabHook[].class));
	}

	/** Creates a new project webhook. */
	public void createProjectHook(String repositoryName, String targetUrl)
			throws ServiceCallException, UnsupportedEncodingException {
		HttpPost request = new HttpPost(apiBaseUrl + "projects/" + encodeRepository(repositoryName) + "/hooks");
		createOrUpdateProjectHook(request, targetUrl);
	}

	/** Updates a project webhook. */
	public void updateProjectHook(int hookId, String repositoryName, String targetUrl)
			throws ServiceCallException, UnsupportedEncodingException {
		HttpPut request = new HttpPut(
				apiBaseUrl + "projects/" + encodeRepository(repositoryName) + "/hooks/" + hookId);
		createOrUpdateProjectHook(request, targetUrl);
	}

	private void createOrUpdateProjectHook(HttpEntityEnclosingRequestBase putOrPostRequest, String targetUrl)
			throws ServiceCallException, UnsupportedEncodingException {
		// Every create or update sends the same fixed hook settings, so an update resets the flags
		// to these values.
		GitLabHook hook = new GitLabHook(targetUrl, true, true, false);
		putOrPostRequest.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		putOrPostRequest.setEntity(new StringEntity(JsonUtils.serializeToJSON(hook)));
		MergeRequestUtils.performServiceCallWithLogging("create/update project hook", putOrPostRequest.getURI()
				.toString(), targetUrl, () -> executeAndParseRequest(putOrPostRequest, GitLabHook.class));
	}

	/** Retrieves all information the API offers on the given Merge Request. */
	public GitLabMergeRequest getMergeRequest(String repositoryName, long mergeRequestId) throws ServiceCallException {
		HttpGet request = new HttpGet(getMergeRequestApiUrl(repositoryName, mergeRequestId));
		return executeAndParseRequest(request, GitLabMergeRequest.class);
	}

	/**
	 * Returns the API URL of Merge Request #{@code mergeRequestId} in repository {@code repositoryName}.
	 */
	private String getMergeRequestApiUrl(String repositoryName, long mergeRequestId) {
		return apiBaseUrl + "projects/" + encodeRepository(repositoryName) + "/merge_requests/" + mergeRequestId;
	}

	/**
	 * Returns the user-facing URL of Merge Request #{@code mergeRequestId} in repository {@code repositoryName}.
	 */
	public String getMergeRequestUrl(String repositoryName, long mergeRequestId) {
		// Unlike the API URLs, the name stays unencoded here because the web interface uses it as
		// a literal path.
		return baseUrl + repositoryName + "/merge_requests/" + mergeRequestId;
	}

	/** Updates the description of an existing merge request. */
	public void updateMergeRequestDescription(String repositoryName, long mergeRequestId, String newDescription)
			throws ServiceCallException {
		String mergeRequestUri = apiBaseUrl + "projects/" + encodeRepository(repositoryName) + "/merge_requests/"
				+ mergeRequestId;
		HttpPut request = new HttpPut(mergeRequestUri);

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("description", newDescription));

		MergeRequestUtils.performServiceCallWithLogging("update description", mergeRequestUri, mergeRequestId,
				() -> executeAndParseRequestWithParameters(request, parameters, GitLabMergeRequest.class));
	}

	/** Returns the array class whose component type is the given class. */
	private static <T> Class<? extends T[]> getArrayClass(Class<T> clazz) {
		// A zero-length array exists only to obtain its runtime class. The cast is unchecked but
		// holds, because the component type is exactly clazz.
		return (Class<? extends T[]>) Array.newInstance(clazz, 0).getClass();
	}

	/**
	 * Makes a get request and goes through the pagination, aggregating all the retrieved entries in one list.
	 */
	private <T> List<T> getWithPagination(String url, Class<T> expectedClass) throws ServiceCallException {
		// The first page asks for 100 entries, so callers must pass a URL ending in "?" or "&".
		// Later pages follow the server's next link as given, and the loop ends once a response
		// carries none.
		String[] urlArray = new String[] { url + "per_page=100" };
		List<T> result = new ArrayList<>();
		while (urlArray[0] != null) {
			// The one-element array lets the lambda hand the next link back out, since a captured
			// local cannot be reassigned.
			T[] values = this.executeAndParseRequest(new HttpGet(urlArray[0]), getArrayClass(expectedClass),
					(response) -> {
						urlArray[0] = HttpPaginationUtils.extractNextLink(response);
					});
			result.addAll(Arrays.asList(values));
		}
		return result;
	}

	/**
	 * Lists all open Merge Requests in the given repository.
	 */
	public List<GitLabMergeRequest> listOpenMergeRequests(String repositoryName) throws ServiceCallException {
		String url = apiBaseUrl + "projects/" + encodeRepository(repositoryName) + "/merge_requests?state=opened"
				+ "&scope=all&";

		return getWithPagination(url, GitLabMergeRequest.class);
	}

	/**
	 * Gets Merge Request by ID including diff change information.
	 */
	public GitLabMergeRequest getMergeRequestWithChanges(String repositoryName, long mergeRequestId)
			throws ServiceCallException {
		HttpGet request = new HttpGet(
				String.format("%sprojects/%s/merge_requests/%d/changes", apiBaseUrl, encodeRepository(repositoryName),
						mergeRequestId));
		return executeAndParseRequest(request, GitLabMergeRequest.class);
	}

	/**
	 * Retrieves all information the API offers on the discussions (comments) of the given Merge Request.
	 */
	public List<GitLabDiscussion> listOpenOrResolvedMergeRequestDiscussions(String repositoryName, long mergeRequestId)
			throws ServiceCallException {
		String url = String.format("%sprojects/%s/merge_requests/%s/discussions?", apiBaseUrl,
				encodeRepository(repositoryName), mergeRequestId);

		return getWithPagination(url, GitLabDiscussion.class);
	}

	/** Creates a new discussion in the given Merge Request. */
	public GitLabDiscussion createMergeRequestDiscussion(String repositoryName, long mergeRequestId,
			GitLabNote note) throws ServiceCallException, UnsupportedEncodingException {
		HttpPost request = new HttpPost(String
				.format("%sprojects/%s/merge_requests/%s/discussions", apiBaseUrl, encodeRepository(repositoryName),
						mergeRequestId));
		request.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		request.setEntity(new StringEntity(JsonUtils.serializeToJSON(note), ContentType.APPLICATION_JSON));

		return MergeRequestUtils.performServiceCallWithLogging("create discussion", request.getURI().toString(),
				mergeRequestId, () -> executeAndParseRequest(request, GitLabDiscussion.class));
	}

	/**
	 * Resolves or unresolves the discussion with the given ID for the Merge Request.
	 *
	 * @param resolved if true, the resolve action will be executed, otherwise unresolve.
	 * @throws ServiceCallException if the request fails.
	 */
	public void resolveMergeRequestDiscussion(String repositoryName, long mergeRequestId, String discussionId,
			boolean resolved) throws ServiceCallException {
		HttpPut request = new HttpPut(String
				.format("%sprojects/%s/merge_requests/%s/discussions/%s?resolved=%s", apiBaseUrl,
						encodeRepository(repositoryName), mergeRequestId, discussionId, resolved));

		String reason = "resolve discussion";
		if (!resolved) {
			reason = "unresolve discussion";
		}
		MergeRequestUtils.performServiceCallWithLogging(reason, request.getURI().toString(), mergeRequestId,
				() -> executeRequest(request));
	}

	/** Updates an existing discussion. */
	public void updateMergeRequestDiscussion(String repositoryName, long mergeRequestId, String discussionId,
			int noteId, String newBody) throws ServiceCallException {
		HttpPut request = new HttpPut(String
				.format("%sprojects/%s/merge_requests/%s/discussions/%s/notes/%s", apiBaseUrl,
						encodeRepository(repositoryName), mergeRequestId, discussionId, noteId));

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("body", newBody));

		MergeRequestUtils.performServiceCallWithLogging("update discussion", request.getURI().toString(),
				mergeRequestId, () -> executeRequestWithParameters(request, parameters));
	}

	/** Reply to the given discussion with the given text. */
	public void replyToMergeRequestDiscussion(String repositoryName, long mergeRequestId, String discussionId,
			String body) throws ServiceCallException {
		HttpPost request = new HttpPost(String
				.format("%sprojects/%s/merge_requests/%s/discussions/%s/notes", apiBaseUrl,
						encodeRepository(repositoryName), mergeRequestId, discussionId));

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("body", body));

		MergeRequestUtils.performServiceCallWithLogging("reply to discussion", request.getURI().toString(),
				mergeRequestId, () -> executeRequestWithParameters(request, parameters));
	}

	/** Deletes the given note in the Merge Request. */
	public void deleteMergeRequestNote(String repositoryName, long mergeRequestId, int noteId)
			throws ServiceCallException {
		HttpDelete request = new HttpDelete(
				String.format("%sprojects/%s/merge_requests/%s/notes/%s", apiBaseUrl, encodeRepository(repositoryName),
						mergeRequestId, noteId));

		HttpResponse response = MergeRequestUtils
				.performServiceCallWithLogging("delete merge request note", request.getURI().toString(), mergeRequestId,
						() -> executeRequest(request));
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		// Errors reaching this point are only logged. The stricter 204 check already throws for
		// other statuses, so this branch matters only if that check changes.
		if (statusCode >= 400) {
			LOGGER.error("Failed to delete Merge Request comment " + noteId + " for Merge Request " + mergeRequestId
					+ " (" + statusCode + " - " + statusLine.getReasonPhrase() + ")");
		}
	}

	/**
	 * Returns the current user's access level in the given project.
	 */
	public int getProjectAccessLevel(String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(String
				.format("%sprojects/%s/members/all/%d", apiBaseUrl, encodeRepository(repositoryName),
						getCurrentUserId()));
		// This takes two requests: the current user's ID is fetched first, then that ID is used to
		// look up the user's membership. "members/all" also counts access that is inherited from
		// groups.
		return executeAndParseRequest(request, GitLabProjectUser.class).getAccessLevel();
	}

	/** Returns the user ID of the user identified by this client instance. */
	private int getCurrentUserId() throws ServiceCallException {
		HttpGet request = new HttpGet(String.format("%suser", apiBaseUrl));
		return executeAndParseRequest(request, GitLabUser.class).getId();
	}

	/**
	 * Full names contain "/" (group/project), which must be percent-encoded to stay a single path
	 * segment of the projects endpoint.
	 */
	private static String encodeRepository(String repositoryName) {
		return UrlUtils.encodeToUtf8(repositoryName);
	}

	/**
	 * Executes an HTTP request with the request parameters passed in, and parses the JSON reply from the given
	 * expected type.
	 */
	private <T> T executeAndParseRequestWithParameters(HttpEntityEnclosingRequestBase request,
			List<NameValuePair> parameters, Class<T> expectedType) throws ServiceCallException {
		addRequestParameters(request, parameters);
		return executeAndParseRequest(request, expectedType);
	}

	private <T> T executeAndParseRequest(HttpRequestBase request, Class<T> expectedType) throws ServiceCallException {
		return executeAndParseRequest(request, expectedType, null);
	}

	/**
	 * Makes an HTTP request with the request parameters passed in.
	 */
	private HttpResponse executeRequestWithParameters(HttpEntityEnclosingRequestBase request,
			List<NameValuePair> parameters) throws ServiceCallException {
		addRequestParameters(request, parameters);
		return executeRequest(request);
	}

	private static void addRequestParameters(HttpEntityEnclosingRequestBase request, List<NameValuePair> parameters)
			throws ServiceCallException {
		try {
			// Form encoding sends the value in the body, where a long description or note cannot
			// overflow the URL.
			request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new ServiceCallException("Encoding failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Executes the HTTP request with a GitLab authentication header.
	 *
	 * @throws ServiceCallException if the request failed or the response's status code was not the expected one.
	 */
	private HttpResponse executeRequest(HttpRequestBase request) throws ServiceCallException {
		// GitLab authenticates by this header. It is set on every call, so requests built
		// elsewhere need no token.
		request.setHeader("Private-Token", accessToken);

		// Each call builds and closes its own client, so nothing is pooled between requests. The
		// interceptor is added first so it runs before any other interceptor sees the URI.
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder()
				.addInterceptorFirst(new UriPreservingInterceptor(request.getURI())).build()) {
			return executeRequestAndCheckStatus(request, client);
		} catch (IOException e) {
			throw new ServiceCallException("HTTP request " + request.getRequestLine() + " failed: " + e.getMessage(),
					e);
		} catch (ParseException e) {
			throw new ServiceCallException(
					"Parsing HTTP response from " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		}
	}

	private static HttpResponse executeRequestAndCheckStatus(HttpRequestBase request, CloseableHttpClient client)
			throws IOException, ServiceCallException {
		HttpResponse response = client.execute(request);

		// In case of post we expect a 201 code, otherwise a 200
		int expectedCode = 200;
		// GitLab answers a successful create with 201 and a delete with 204. Any other status,
		// including a different 2xx, fails the call.
		if (request.getMethod().equals("POST")) {
			expectedCode = 201;
		} else if (request.getMethod().equals("DELETE")) {
			// In case of deletion we expect a 204 code
			expectedCode = 204;
		}

		if (response.getStatusLine().getStatusCode() != expectedCode) {
			// The body is read into the message so the server's error explanation reaches the
			// caller.
			String responseString = EntityUtils.toString(response.getEntity());
			throw new ServiceCallException(
					"Executing request " + request.getRequestLine() + " failed: " + response.getStatusLine() + "\n"
							+ responseString);
		}
		return response;
	}

	/**
	 * Executes the HTTP request with a GitLab authentication header, and parses the JSON respond.
	 *
	 * @throws ServiceCallException if the request failed or the response's status code was not the expected one.
	 */
	private <T> T executeAndParseRequest(HttpRequestBase request, Class<T> expectedType,
			CollectionUtils.ConsumerWithException<HttpResponse, ServiceCallException> responseProcessor)
			throws ServiceCallException {
		request.setHeader("Private-Token", accessToken);

		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder()
				.addInterceptorFirst(new UriPreservingInterceptor(request.getURI())).build()) {
			HttpResponse response = executeRequestAndCheckStatus(request, client);
			if (responseProcessor != null) {
				// Pagination passes a processor here to capture the next-page link from the
				// headers.
				responseProcessor.accept(response);
			}
			// The processor runs before the body is read, so it may only use headers. Reading the
			// entity there would leave nothing to parse.
			return JsonUtils.deserializeFromJson(EntityUtils.toString(response.getEntity()), expectedType);
		} catch (IOException e) {
			throw new ServiceCallException("HTTP request " + request.getRequestLine() + " failed: " + e.getMessage(),
					e);
		} catch (ParseException e) {
			throw new ServiceCallException(
					"Parsing HTTP response from " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		} catch (SolmeRioException e) {
			throw new ServiceCallException(
					"JSON deserialization of response from " + request.getRequestLine() + " failed: " + e.getMessage(),
					e);
		}
	}

	/**
	 * An {@link HttpRequestInterceptor} that takes care to make the outgoing HTTP request use the exact URL we want it
	 * to use.
	 * <p>
	 * It makes sure that our original URL is used again as the request's URL, e.g. after a redirect is performed.
	 */
	private record UriPreservingInterceptor(URI originalUri) implements HttpRequestInterceptor {

		@Override
		public void process(HttpRequest request, HttpContext context) {
			// The client wraps each outgoing request, so this replaces the wrapper's URI with the
			// one first built. An already-encoded repository name is then sent unchanged on every
			// hop, redirects included. Any other request type means the wrapping assumption no
			// longer holds.
			if (request instanceof HttpRequestWrapper wrapper) {
				wrapper.setURI(originalUri);
			} else {
				throw new AssertionError(
						"Expected request to be HttpRequestWrapper, but was " + request.getClass());
			}
		}
	}
}
