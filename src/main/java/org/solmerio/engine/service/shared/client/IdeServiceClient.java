/*
 * Sends requests to a remote HTTP service and maps the JSON responses onto engine data types. Most
 * read methods build a ListMap of query options, get a client from the overridable getHttpClient
 * and hand it with a uniformPathGetCall to ServiceClientCallable.withHttpClient. Methods whose
 * request shape depends on the server ask getServiceAPIInfo for the API version first, which costs
 * one extra request per call. The class keeps no state between calls, and a client is obtained
 * anew for each request.
 */
package org.solmerio.engine.service.shared.client;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.EVersionControlSystemType;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitDeltaInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Client for accessing the Melnevo HTTP service.
 */
public class IdeServiceClient implements IIdeServiceClient {

	/** Service name for finding blacklist services. */
	public static final String FINDING_BLACKLIST_SERVICE_NAME = "finding-blacklist";

	/**
	 * Timeout factor that is used for the get findings call.
	 */
	private static final int GET_FINDINGS_TIMEOUT_FACTOR = 2;

	/**
	 * The maximum number of path characters to send in query parameters.
	 */
	private static final int MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH = 6000;

	/**
	 * @return <code>true</code> if the this client can establish a connection to the given server.
	 */
	public static boolean canConnect(ServerDetails serverDetails) throws ServiceCallException {
		// Asserts before any network work, so a null argument fails here and not inside the
		// request code.
		CCSMAssert.isNotNull(serverDetails, "Parameter 'serverDetails' must not be null!");
		// Reachability is judged by the projects listing: any non-null array, even an empty one,
		// counts as a connection.
		return ServiceClientUtils.uniformPathGetCall("projects", String[].class, "", /* project= */null,
				serverDetails) != null;
	}

	/** Creates an already configured HTTP client. */
	protected CloseableHttpClient getHttpClient(ServerDetails serverDetails) throws ServiceCallException {
		// Protected so a subclass can supply its own client; addFindingBlacklistInfo,
		// uploadPreCommitData and filterPreCommitDelta call ServiceClientUtils directly and do not
		// use this hook.
		return ServiceClientUtils.getHttpClient(serverDetails);
	}

	@Override
	public String[] getProjectList(ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
				ServiceClientCallable.uniformPathGetCall("projects", String[].class, "", /* project= */null, serverDetails));
	}

	@Override
	public ContainerInfo getContainerInfo(String uniformPath, String project, CommitDescriptor commit,
			ServerDetails serverDetails) throws ServiceCallException {
		// The options carry the commit so the directory listing reflects that point in history.
		ListMap<String, String> options = ServiceClientUtils.createCommitDescriptorOption(commit);
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails), ServiceClientCallable.uniformPathGetCall("dir",
				ContainerInfo.class, uniformPath, project, serverDetails, options));
	}

	@Override
	public ServiceApiInfo getServiceAPIInfo(ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.simpleGetCall("service-api-info", ServiceApiInfo.class, /* project= */null,
				serverDetails);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<TrackedFinding> getFindings(String uniformPath, String project, String assessmentBaseline,
			CommitDescriptor commitDescriptor, boolean includeChangedCodeFindings, ServerDetails serverDetails)
			throws ServiceCallException {

		// recursive=false limits the result to findings of the given path itself;
		// getFindingsRecursive sends true instead.
		ListMap<String, String> options = ListMap.of("recursive", Boolean.FALSE.toString());

		// Without a commit no t parameter is sent, so the commit the server uses is left to it.
		if (commitDescriptor != null) {
			options.add("t", commitDescriptor.toServiceCallFormat());
		}
		// include-changed-code-findings is sent only together with a baseline, so the flag has no
		// effect when assessmentBaseline is null.
		if (assessmentBaseline != null) {
			options.add("baseline", assessmentBaseline);
			options.add("include-changed-code-findings", String.valueOf(includeChangedCodeFindings));
		}

		// increasing the timeout for findings queries
		serverDetails = serverDetails.withTimeOut(serverDetails.getTimeoutSeconds() * GET_FINDINGS_TIMEOUT_FACTOR);

		// The raw List type is used for deserialization, which is why the unchecked warning is
		// suppressed on the method.
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails), ServiceClientCallable.uniformPathGetCall("findings",
				List.class, uniformPath, project, serverDetails, options));
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<TrackedFinding> getFindingsRecursive(String uniformPath, String project, String assessmentBaseline,
			boolean includeChangedCodeFindings, ServerDetails serverDetails, CommitDescriptor commitDescriptor,
			boolean includeNonRelevantCodeFindings) throws ServiceCallException {
		// Same option scheme as getFindings, but with recursive=true so findings below the path
		// are included.
		ListMap<String, String> options = ListMap.of("recursive", Boolean.TRUE.toString());
		if (assessmentBaseline != null) {
			options.add("baseline", assessmentBaseline);
			options.add("include-changed-code-findings", String.valueOf(includeChangedCodeFindings));
		}
		if (commitDescriptor != null) {
			options.add("t", commitDescriptor.toServiceCallFormat());
		}

		// all=true is added only when non-relevant code findings are requested; otherwise the
		// parameter is absent, not false.
		if (includeNonRelevantCodeFindings) {
			options.add("all", "true");
		}

		// increasing the timeout for recursive findings queries
		serverDetails = serverDetails.withTimeOut(serverDetails.getTimeoutSeconds() * GET_FINDINGS_TIMEOUT_FACTOR);

		// The timeout was raised before getHttpClient is called, so the client is built from the
		// doubled value, for example 30 seconds becoming 60.
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails), ServiceClientCallable.uniformPathGetCall("findings",
				List.class, uniformPath, project, serverDetails, options));
	}

	@Override
	public BranchesInfo getBranches(String project, ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails), ServiceClientCallable.uniformPathGetCall("branches",
				BranchesInfo.class, "", project, serverDetails));
	}

	@Override
	public String addFindingBlacklistInfo(String project, FindingBlacklistInfo blacklistInfo, String branch,
			ServerDetails serverDetails) throws ServiceCallException {
		// Servers with API version 6 or lower get the info without a type, via a clone with the
		// type set to null.
		int apiVersion = getServiceAPIInfo(serverDetails).getApiVersion();
		if (apiVersion <= EServiceApiVersion.VERSION_6.getVersionNumber()) {
			blacklistInfo = blacklistInfo.cloneWithNewType(/* type= */null);
		}

		// The finding id is appended directly to the service URL and the target commit is the
		// latest one on the given branch.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, project, FINDING_BLACKLIST_SERVICE_NAME);
		url += blacklistInfo.getFindingId();
		url += "?t=" + CommitDescriptor.latestOnBranch(branch).toServiceCallFormat();
		// try-with-resources closes the client; an IOException from the request or from closing is
		// wrapped as a ServiceCallException.
		try (CloseableHttpClient client = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(client, ServiceClientUtils.createPut(url, blacklistInfo),
					String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	@Override
	public String getContent(CommitDescriptor commitDescriptor, String uniformPath, String project,
			ServerDetails serverDetails) throws ServiceCallException {
		// The commit descriptor becomes the URL options so the content is read at that commit.
		ListMap<String, String> urlOptions = ServiceClientUtils.createCommitDescriptorOption(commitDescriptor);

		BasicTokenElementInfo tokenElementInfo = getTokenElementInfo(uniformPath, project, serverDetails, urlOptions);

		// A null response yields null rather than an exception, so callers must handle a missing
		// element.
		return tokenElementInfo == null ? null : tokenElementInfo.getText();
	}

	/**
	 * Retrieves a single {@link BasicTokenElementInfo} from the server.
	 */
	public BasicTokenElementInfo getTokenElementInfo(String uniformPath, String project, ServerDetails serverDetails,
			ListMap<String, String> urlOptions) throws ServiceCallException {
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails), ServiceClientCallable.uniformPathGetCall("content/",
				BasicTokenElementInfo.class, uniformPath, project, serverDetails, urlOptions));
	}

	@Override
	public ProjectMapping[] calculateProjectMappings(ServerDetails serverDetails, List<String> absolutePaths,
			String project, String branch) throws ServiceCallException {
		// Empty or null project and branch values are left out of the options entirely.
		ListMap<String, String> options = new ListMap<>();
		if (!StringUtils.isEmpty(project)) {
			options.add("project", project);
		}
		if (!StringUtils.isEmpty(branch)) {
			options.add("branch", branch);
		}

		// Paths are joined with commas into one string, which is sent either as a query parameter
		// or as the POST body.
		String delimiter = ",";
		String concatenatedAbsolutePaths = String.join(delimiter, absolutePaths);

		int apiVersion = getServiceAPIInfo(serverDetails).getApiVersion();
		// Servers below API version 7 receive the paths as a GET query parameter, so the list must
		// be shortened to fit a URL.
		if (apiVersion < EServiceApiVersion.VERSION_7.getVersionNumber()) {
			// Cutting at the last comma at or before index 6000 keeps only whole paths; with a
			// 6010-character string, the path that runs past the cutoff and every path after it
			// are dropped.
			if (concatenatedAbsolutePaths.length() > MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH) {
				int lastDelimiterBeforeCutoff = concatenatedAbsolutePaths.lastIndexOf(delimiter,
						MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH);
				concatenatedAbsolutePaths = concatenatedAbsolutePaths.substring(0, lastDelimiterBeforeCutoff);
			}
			options.add("file", concatenatedAbsolutePaths);
			return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails), ServiceClientCallable.uniformPathGetCall(
					"project-mapping", ProjectMapping[].class, "", /* project= */null, serverDetails, options));
		}

		// Servers at API version 7 or higher get a POST with the full path list as JSON, so no
		// truncation applies.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, /* project= */null, "project-mapping");
		String optionsString = ServiceClientUtils.createOptionString(options);
		try (CloseableHttpClient client = getHttpClient(serverDetails)) {
			HttpPost uploadPost = ServiceClientUtils.createPostForJsonContent(url + optionsString,
					concatenatedAbsolutePaths);
			return ServiceClientUtils.executeRequest(client, uploadPost, ProjectMapping[].class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/** Uploads the given pre-commit data for the given parent commit. */
	public String uploadPreCommitData(ServerDetails serverDetails, String projectName, CommitDescriptor commit,
			PreCommitUploadData uploadData) throws ServiceCallException {
		// The client is taken from ServiceClientUtils, and the upload data is serialized to JSON
		// before the PUT is built.
		CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails);
		// The target URL is the pre-commit service with the parent commit appended in service-call
		// format.
		return ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPut(
				ServiceClientUtils.getServiceUrl(serverDetails, projectName, "pre-commit") + commit.toServiceCallFormat(),
				JsonUtils.serializeToJSON(uploadData)), String.class);
	}

	/** Filters the given pre-commit delta on the server. */
	public PreCommitDeltaInfo filterPreCommitDelta(ServerDetails serverDetails, String projectName,
			EVersionControlSystemType repositoryType, String branchName, PreCommitDeltaInfo preCommitDeltaInfo)
			throws ServiceCallException {

		// If the server version is 7 or older we do not filter the delta files.
		int apiVersion = getServiceAPIInfo(serverDetails).getApiVersion();
		// For API version 7 or lower the delta is returned unchanged without contacting the filter
		// service.
		if (apiVersion <= EServiceApiVersion.VERSION_7.getVersionNumber()) {
			return preCommitDeltaInfo;
		}

		String url = ServiceClientUtils.getServiceUrl(serverDetails, projectName, "precommit-delta-filter");
		// Branch name and repository type label are appended as query parameters to the filter
		// URL.
		url += "?branch=" + branchName;
		url += "&repo-type=" + repositoryType.getLabel();
		// The delta is posted as JSON and the server's filtered version replaces the one passed
		// in.
		try (CloseableHttpClient client = ServiceClientUtils.getHttpClient(serverDetails)) {
			HttpPost uploadPost = ServiceClientUtils.createPostForJsonContent(url, preCommitDeltaInfo);
			return ServiceClientUtils.executeRequest(client, uploadPost, PreCommitDeltaInfo.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/** Retrieves the pre-commit result for the given parent commit. */
	public FindingDelta getPreCommitResult(ServerDetails serverDetails, String project, CommitDescriptor commit)
			throws ServiceCallException {
		// The commit in service-call format is placed where other calls put the uniform path.
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails), ServiceClientCallable.uniformPathGetCall("pre-commit",
				FindingDelta.class, commit.toServiceCallFormat(), project, serverDetails));
	}

	/** Retrieves the languages of the given project. */
	public Set<ELanguage> getLanguagesForProject(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		// The project goes in as a query option, while the call's project argument stays null.
		ListMap<String, String> options = ListMap.of("project", projectName);

		ELanguage[] languages = ServiceClientCallable.withHttpClient(getHttpClient(serverDetails), ServiceClientCallable.uniformPathGetCall(
				"project-languages", ELanguage[].class, "", /* project= */null, serverDetails, options));

		// Converting to a hash set removes duplicate languages reported by the server.
		return CollectionUtils.asHashSet(languages);
	}

	/** Retrieves the commits for the given revision, or an empty list. */
	public List<CommitDescriptor> getCommitsForRevision(String project, ServerDetails serverDetails, String revision)
			throws ServiceCallException {
		@SuppressWarnings("unchecked")
		List<CommitDescriptor> commits = ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
				ServiceClientCallable.uniformPathGetCall("repository-timestamp-by-revision", List.class, revision, project, serverDetails));

		// A null response is turned into an empty list so callers can iterate without a null
		// check.
		if (commits == null) {
			return Collections.emptyList();
		}
		return commits;
	}

	/** Retrieves the pre-commit limits of the server. */
	public PreCommitServerLimits getPreCommitServerLimits(ServerDetails serverDetails) throws ServiceCallException {
		CCSMAssert.isNotNull(serverDetails, "Parameter 'serverDetails' must not be null");
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails), ServiceClientCallable.uniformPathGetCall(
				"pre-commit-server-limits", PreCommitServerLimits.class, "", /* project= */null, serverDetails));
	}

	/** Retrieves the baselines of the given project. */
	public String[] getBaselines(String projectId, ServerDetails serverDetails) throws ServiceCallException {
		// Uses simpleGetCall with the project id, unlike the calls that go through withHttpClient.
		return ServiceClientUtils.simpleGetCall("baselines", String[].class, projectId, serverDetails);
	}

}
