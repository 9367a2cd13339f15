/*
 * Talks to the GitLab REST API v4 through Apache HttpClient and authenticates each request with a
 * personal access token in the Private-Token header. Each public method builds a URL under baseUrl
 * with the URL-encoded project path and then calls executeAndParseRequest. That method opens a
 * fresh HTTP client per call, checks the status code and deserializes the JSON body into one of
 * the nested data classes. UriPreservingInterceptor is installed on every client so that the
 * encoded project path reaches GitLab unchanged. listOpenMergeRequests is the only method that
 * pages, following the next link extracted from each response.
 */
package com.melnevo.index.repository.git.gitlab;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.rest.HttpClientUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Minimal client for GitLab's API */
public class GitLabClient {

    /** The GitLab API endpoint. */
    private static final String API_ENDPOINT = "api/v4/";

    /** Base URL including the API endpoint. */
    private final String baseUrl;

    /** GitLab personal access token. */
    private final String accessToken;

    /**
     * Constructor.
     *
     * @param baseUrl     the base URL (without API endpoint).
     * @param accessToken the personal access token.
     */
    public GitLabClient(String baseUrl, String accessToken) {
        // A trailing slash is added only when it is missing, so "host/gitlab" and "host/gitlab/"
        // both become "host/gitlab/api/v4/" and no double slash appears before the endpoint.
        this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/") + API_ENDPOINT;
        this.accessToken = accessToken;
    }

    /** See <a href="https://docs.gitlab.com/ee/api/projects.html#get-single-project">...</a> */
    public GitLabProject getProject(String repositoryName)
            throws ServiceCallException {

        // The whole "namespace/project" path is passed as one encoded path segment, which is how
        // GitLab addresses a project by name.
        HttpGet request = new HttpGet(baseUrl + "projects/" + encodeRepository(repositoryName));
        return executeAndParseRequest(request, GitLabProject.class);
    }

    /**
     * See <a href="https://docs.gitlab.com/ee/api/projects.html#list-project-hooks">...</a>
     */
    public List<GitLabHook> listProjectHooks(String repositoryName)
            throws ServiceCallException {

        HttpGet request = new HttpGet(baseUrl + "projects/" + encodeRepository(repositoryName) + "/hooks");
        // A single request is made and its JSON array is wrapped as a fixed-size list. Unlike
        // listOpenMergeRequests, no next links are followed.
        return Arrays.asList(executeAndParseRequest(request, GitLabHook[].class));
    }

    /**
     * See <a href="https://docs.gitlab.com/ee/api/projects.html#add-project-hook">...</a>
     */
    public GitLabHook createProjectHook(String repositoryName, String targetUrl)
            throws ServiceCallException {

        HttpPost request = new HttpPost(baseUrl + "projects/" + encodeRepository(repositoryName) + "/hooks");

        // The hook is sent as a form-encoded body. It subscribes the target URL to push and merge
        // request events and keeps SSL verification of the target switched on.
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("url", targetUrl));
        parameters.add(new BasicNameValuePair("push_events", "true"));
        parameters.add(new BasicNameValuePair("merge_requests_events", "true"));
        parameters.add(new BasicNameValuePair("enable_ssl_verification", "true"));

        try {
            request.setEntity(new UrlEncodedFormEntity(parameters, FileSystemUtils.UTF8_ENCODING));
        } catch (UnsupportedEncodingException e) {
            throw new ServiceCallException("Encoding failed: " + e.getMessage(), e);
        }

        // The request is a POST, so executeAndParseRequest accepts only status 201 here; the
        // created hook is parsed from the response body.
        return executeAndParseRequest(request, GitLabHook.class);
    }

    /** See <a href="https://docs.gitlab.com/ee/api/merge_requests.html#get-single-mr">...</a> */
    public GitLabMergeRequest getMergeRequest(String repositoryName, long mergeRequestId)
            throws ServiceCallException {

        HttpGet request =
                new HttpGet(baseUrl + "projects/" + encodeRepository(repositoryName) + "/merge_requests/" + mergeRequestId);

        // mergeRequestId is placed directly in the path of this project's merge_requests resource.
        return executeAndParseRequest(request, GitLabMergeRequest.class);
    }

    /** See <a href="https://docs.gitlab.com/ee/api/merge_requests.html#update-mr">...</a> */
    public GitLabMergeRequest updateMergeRequestDescription(
            String repositoryName, long mergeRequestId, String newDescription)
            throws ServiceCallException {

        // The update uses PUT, so a 200 response is expected, and only the description field is
        // sent in the form body.
        HttpPut request =
                new HttpPut(baseUrl + "projects/" + encodeRepository(repositoryName) + "/merge_requests/" + mergeRequestId);

        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("description", newDescription));

        try {
            request.setEntity(new UrlEncodedFormEntity(parameters, FileSystemUtils.UTF8_ENCODING));
        } catch (UnsupportedEncodingException e) {
            throw new ServiceCallException("Encoding failed: " + e.getMessage(), e);
        }

        return executeAndParseRequest(request, GitLabMergeRequest.class);
    }

    /** See <a href="https://docs.gitlab.com/ee/api/merge_requests.html#list-merge-requests">...</a> */
    public List<GitLabMergeRequest> listOpenMergeRequests(String repositoryName)
            throws ServiceCallException {

        // The URL lives in a one-element array so the response lambda can replace it. The query
        // keeps only opened merge requests of all scopes and asks for up to 100 per page.
        String[] url = {baseUrl + "projects/" + encodeRepository(repositoryName)
                + "/merge_requests?state=opened&scope=all&per_page=100"};
        List<GitLabMergeRequest> result = new ArrayList<>();
        // Each pass fetches one page, and the callback stores that page's next link in url[0]. The
        // loop ends once extractNextLink yields null; for example, 230 open requests take three
        // requests of 100, 100 and 30.
        while (url[0] != null) {
            GitLabMergeRequest[] mergeRequests = executeAndParseRequest(
                    new HttpGet(url[0]), GitLabMergeRequest[].class, response ->
                            url[0] = GithubMachineManClient.extractNextLink(response));
            result.addAll(Arrays.asList(mergeRequests));
        }

        return result;
    }

    /**
     * Encodes the repository namespace and project as required by the Gitlab API, by URL-encoding with
     * UTF-8.
     */
    private static String encodeRepository(String repositoryName) throws ServiceCallException {
        try {
            // URLEncoder also encodes the slash, so "group/sub/project" becomes
            // "group%2Fsub%2Fproject" and stays a single path segment.
            return URLEncoder.encode(repositoryName, FileSystemUtils.UTF8_ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new ServiceCallException("Encoding " + repositoryName + " failed: " + e.getMessage(), e);
        }
    }

    /** Executes the given http request and deserializes the expected response type. */
    private <T> T executeAndParseRequest(HttpRequestBase request, Class<T> expectedType)
            throws ServiceCallException {
        // Passing a null processor means only the status check and deserialization happen.
        return executeAndParseRequest(request, expectedType, null);
    }

    /**
     * Executes the given http request and deserializes the expected response type. If a response is successful, it
     * invokes the given function with the response. Any thrown exceptions will be wrapped into a {@link ServiceCallException}.
     */
    private <T> T executeAndParseRequest(
            HttpRequestBase request,
            Class<T> expectedType,
            CollectionUtils.ConsumerWithException<HttpResponse, ServiceCallException> responseProcessor)
            throws ServiceCallException {

        // Every request carries the token in the Private-Token header, so none of the public
        // methods has to set it.
        request.setHeader("Private-Token", accessToken);

        // A new client is built for each request and closed by try-with-resources, so no
        // connection state is kept between calls. The interceptor gets the URI exactly as the
        // caller built it.
        try (CloseableHttpClient client =
                     HttpClientUtils.createHttpClientBuilder()
                             // see UriPreservingInterceptor for details
                             .addInterceptorFirst(new UriPreservingInterceptor(request.getURI()))
                             .build()) {
            HttpResponse response = client.execute(request);

            // GitLab answers 201 for creation through POST and 200 otherwise. Any other code,
            // including other 2xx codes, counts as a failure.
            int expectedCode = 200;
            if (request.getMethod().equals("POST")) {
                expectedCode = 201;
            }

            if (response.getStatusLine().getStatusCode() != expectedCode) {
                // The response body is read into the exception message so that GitLab's error text
                // is kept.
                String responseString = EntityUtils.toString(response.getEntity());
                throw new ServiceCallException(
                        "Executing request " + request.getRequestLine() + " failed: " + response.getStatusLine() + "\n"
                                + responseString);
            }

            // The processor runs after the status check and before the body is consumed.
            // listOpenMergeRequests relies on this order to read the next link from a successful
            // response.
            if (responseProcessor != null) {
                responseProcessor.accept(response);
            }

            // The body is read as a string and then deserialized. With an array type such as
            // GitLabHook[].class this yields a JSON array.
            return JsonUtils.deserializeFromJson(
                    EntityUtils.toString(response.getEntity()), expectedType);

        } catch (IOException e) {
            // Network, HTTP parsing and JSON failures are each wrapped in a ServiceCallException
            // that includes the request line, so callers need to handle only one exception type.
            throw new ServiceCallException(
                    "Http request " + request.getRequestLine() + " failed: " + e.getMessage(), e);
        } catch (ParseException e) {
            throw new ServiceCallException(
                    "Parsing HTTP response from " + request.getRequestLine() + " failed: " + e.getMessage(), e);
        } catch (SolmeRioException e) {
            throw new ServiceCallException(
                    "JSON deserialization of response from "
                            + request.getRequestLine()
                            + " failed: "
                            + e.getMessage(),
                    e);
        }
    }

    /**
     * A webhook installed on Gitlab. See https://docs.gitlab.com/ee/api/projects.html#list-project-hooks.
     */
    public static class GitLabHook {
        /**
         * Jackson maps GitLab's snake_case JSON keys onto these camelCase fields; keys without a
         * matching property here are not mapped.
         */
        @JsonProperty("url")
        private String url;

        @JsonProperty("push_events")
        private boolean pushEvents;

        @JsonProperty("merge_requests_events")
        private boolean mergeRequestEvents;

        /** Returns the URL that receives the hook events. */
        public String getUrl() {
            return url;
        }

        /** Returns whether this hook signals merge request events. */
        public boolean signalsMergeRequestEvents() {
            return mergeRequestEvents;
        }

        /** Returns whether this hook signals push events. */
        public boolean signalsPushEvents() {
            return pushEvents;
        }
    }

    /** A merge request on Gitlab. */
    public static class GitLabMergeRequest {
        /**
         * iid is the merge request number within its project, not GitLab's global merge request
         * id, and getId returns it.
         */
        @JsonProperty("iid")
        private int iid;

        @JsonProperty("state")
        private String state;

        @JsonProperty("description")
        private String description;

        @JsonProperty("source_project_id")
        private int sourceProjectId;

        @JsonProperty("target_project_id")
        private int targetProjectId;

        @JsonProperty("target_branch")
        private String targetBranch;

        @JsonProperty("sha")
        private String sha;

        /** Returns the internal ID (iid) of this merge request. */
        public int getId() {
            return iid;
        }

        /** Returns the merge request's description. */
        public String getDescription() {
            return description;
        }

        /** Returns the merge request's state. */
        public String getState() {
            return state;
        }

        /** Returns the SHA of the branch the merge request originates at. */
        public String getSha() {
            return sha;
        }

        public String getTargetBranch() {
            return targetBranch;
        }

        public int getSourceProjectId() {
            return sourceProjectId;
        }

        public int getTargetProjectId() {
            return targetProjectId;
        }

        @Override
        public String toString() {
            return "GitLabMergeRequest [iid="
                    + iid
                    + ", state="
                    + state
                    + ", description="
                    + description
                    + ", source_project_id="
                    + sourceProjectId
                    + ", target_project_id="
                    + targetProjectId
                    + ", target_branch="
                    + targetBranch
                    + ", sha="
                    + sha
                    + "]";
        }
    }

    /** A Gitlab project. */
    public static class GitLabProject {
        /**
         * The numeric project id is deserialized but has no getter; only the HTTP clone URL is
         * exposed.
         */
        @JsonProperty("id")
        private int id;

        @JsonProperty("http_url_to_repo")
        private String httpUrlToRepo;

        public String getHttpUrlToRepo() {
            return httpUrlToRepo;
        }
    }

    /**
     * Preserves the URI originally given for a request by setting it again on the wrapped request during
     * interception, so the URI encoding required by Gitlab is used as-is.
     */
    private final class UriPreservingInterceptor implements HttpRequestInterceptor {

        /** The URI to preserve. */
        private final URI originalUri;

        private UriPreservingInterceptor(URI originalUri) {
            this.originalUri = originalUri;
        }

        @Override
        public void process(HttpRequest request, HttpContext context) {
            // The reset needs setURI, which only HttpRequestWrapper offers, so any other request
            // type stops the call with an AssertionError.
            if (!(request instanceof HttpRequestWrapper)) {
                // This should never happen.
                throw new AssertionError(
                        "Expected request to be HttpRequestWrapper, but was " + request.getClass());
            }
            ((HttpRequestWrapper) request).setURI(originalUri);
        }
    }
}
