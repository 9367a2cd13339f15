/*
 * Builds HTTP calls to the server. Each method takes its URI from ServiceClientUris, using either
 * the legacy or the newer path scheme, and wraps it in an HttpRequest get, put or post with an
 * XML, JSON or plain-text format. It then runs the request on a client obtained from
 * getHttpClient. Several methods first ask the server for its API version, through
 * getServiceAPIInfo or getLegacyServiceAPIInfo, and use the answer to pick the endpoint, the
 * payload or an early empty result. Those methods therefore cost one or two extra requests.
 * Instances hold no state of their own, only constants.
 */
package com.melnevo.ide.commons.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.EServiceApiVersion;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows access to the most important methods that can be called on the Melnevo Service.
 */
public class IdeServiceClient implements IIdeServiceClient {

	/**
	 * Factor between the default socket timeout and the timeout that is used for get-findings requests.
	 */
	private static final int GET_FINDINGS_TIMEOUT_FACTOR = 2;

	/**
	 * Maximum number of characters in the comma-separated list of paths that the client will add to get requests
	 * for the project mappings.
	 */
	private static final int MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH = 6000;

	/**
	 * Returns true if the given details allow connecting to the server.
	 */
	public static boolean canConnect(ServerDetails details) throws ServiceCallException {
		// Uses a fresh instance, so an overridden getHttpClient on some other object plays no part
		// here. Any non-null project list counts as success, and a failed request surfaces as a
		// ServiceCallException rather than false.
		return new IdeServiceClient().getProjectList(details) != null;
	}

	/**
	 * Overrideable to allow mocking. Do not call anywhere else!
	 */
	@VisibleForTesting
	protected CloseableHttpClient getHttpClient(ServerDetails details) throws ServiceCallException {
		// Every request in this class gets its client here, so a subclass that overrides this
		// method intercepts all traffic.
		return ServiceClientUtils.getHttpClient(details);
	}

	/**
	 * Returns the list of projects available in the Melnevo instance.
	 */
	@Override
	public String[] getProjectList(ServerDetails details) throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(details),
				HttpRequest.get(IDeserializationFormat.fromXml(String[].class),
						ServiceClientUris.Legacy.getGlobal("projects", details)));
	}

	@Override
	public ServiceApiInfo getLegacyServiceAPIInfo(ServerDetails details) throws ServiceCallException {
		// Returns an integer API version that addFindingBlacklistInfo, calculateProjectMappings
		// and getFileExtensionsForProject compare before choosing their request. isPre60Server
		// falls back to it.
		return HttpRequest.withHttpClient(getHttpClient(details),
				HttpRequest.get(IDeserializationFormat.fromXml(ServiceApiInfo.class),
						ServiceClientUris.Legacy.getGlobal("service-api-info", details)));
	}

	@Override
	public com.melnevo.commons.ServiceApiInfo getServiceAPIInfo(ServerDetails details) throws ServiceCallException {
		// Uses the newer JSON "version" endpoint. isPre60Server treats a null result as an older
		// server.
		return HttpRequest.withHttpClient(getHttpClient(details),
				HttpRequest.get(IDeserializationFormat.fromJson(com.melnevo.commons.ServiceApiInfo.class),
						ServiceClientUris.getGlobal("version", details)));
	}

	@Override
	public FindingsWithCount getFindings(String uniformPath, String projectId, String baseline,
										 CommitDescriptor commit, boolean includeChangedCodeFindings, ServerDetails details) throws ServiceCallException {
		// Asks for the single path only and adds the "all" option.
		return getFindings(uniformPath, projectId, baseline, commit, includeChangedCodeFindings, details, false, true);
	}

	@Override
	public FindingsWithCount getFindingsRecursive(String uniformPath, String projectId, String baseline,
												  boolean includeChangedCodeFindings, ServerDetails details, CommitDescriptor commit) throws ServiceCallException {
		// Asks for the path and everything below it, without the "all" option.
		return getFindings(uniformPath, projectId, baseline, commit, includeChangedCodeFindings, details, true, false);
	}

	/**
	 * The legacy XML response is read as a list of TrackedFinding elements.
	 */
	@SuppressWarnings("unchecked")
	private FindingsWithCount getFindings(String uniformPath, String projectId, String baseline, CommitDescriptor commit, boolean includeNotAddedToBaseline, ServerDetails details, boolean recursive, boolean all) throws ServiceCallException {
		// The recursive flag is always sent, while the other options are added only when they
		// apply.
		ListMap<String, String> options = ListMap.of("recursive", Boolean.valueOf(recursive).toString());
		if (commit != null) {
			// When commit is null, no "t" option is sent and the server picks the commit.
			options.add("t", commit.toServiceCallFormat());
		}
		if (baseline != null) {
			options.add("baseline", baseline);
			// The changed-code flag is sent only together with a baseline, so without one the flag
			// has no effect.
			options.add("include-changed-code-findings", String.valueOf(includeNotAddedToBaseline));
		}
		if (all) {
			options.add("all", "true");
		}

		// Doubles the caller's timeout, for example 30 s becomes 60 s. Because details is
		// reassigned first, the version checks in isPre60Server also run with the longer timeout.
		details = details.withTimeOut(details.getTimeoutSeconds() * GET_FINDINGS_TIMEOUT_FACTOR);

		FindingsWithCount findings = null;
		if (isPre60Server(details)) {
			// Older servers take the uniform path as part of the URI path and answer with an XML
			// list.
			List<TrackedFinding> findingsList = HttpRequest.withHttpClient(getHttpClient(details),
					HttpRequest.get(IDeserializationFormat.fromXmlList(TrackedFinding.class), ServiceClientUris.Legacy.getProject("findings",
							details, projectId, uniformPath, options)));
			if (findingsList != null) {
				// The total count is the list size and the other two counts are 0. A null list
				// leaves findings null, so the method returns null.
				findings = new FindingsWithCount(findingsList, findingsList.size(), 0, 0);
			}
		} else {
			// Newer servers take the uniform path as a query option on the with-count endpoint
			// instead.
			options.add("uniform-path", uniformPath);
			findings = HttpRequest.withHttpClient(getHttpClient(details),
					HttpRequest.get(IDeserializationFormat.fromJson(FindingsWithCount.class), ServiceClientUris.getProject("findings/list/with-count",
							details, projectId, options)));
		}
		return findings;
	}

	private boolean isPre60Server(ServerDetails details) throws ServiceCallException {
		// A newer server is judged by its maximum API version against 6.0.0. When the newer
		// endpoint returns null, the legacy version number below VERSION_9 decides instead.
		com.melnevo.commons.ServiceApiInfo serviceApiInfo = getServiceAPIInfo(details);
		if (serviceApiInfo == null) {
			// older instances do not expose the new endpoint, so fall back to the legacy API version
			ServiceApiInfo legacyInfo = getLegacyServiceAPIInfo(details);
			return legacyInfo.getApiVersion() < EServiceApiVersion.VERSION_9.getVersionNumber();
		}
		return !serviceApiInfo.getMaxApiVersion().isGreaterOrEqual(EMelnevoVersion.VERSION_6_0_0.toVersionObject());
	}

	@Override
	public BranchesInfo getBranches(String projectId, ServerDetails details) throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(details),
				HttpRequest.get(IDeserializationFormat.fromXml(BranchesInfo.class),
						ServiceClientUris.Legacy.getProject("branches", details, projectId)));
	}

	@Override
	public String addFindingBlacklistInfo(String projectIdOrAlias, FindingBlacklistInfo findingBlacklistInfo,
										  String branchName, ServerDetails details) throws ServiceCallException {
		// older API versions receive the blacklist info without a type
		int apiVersion = getLegacyServiceAPIInfo(details).getApiVersion();
		// VERSION_6 and lower get the info with a null type. Only the local variable is replaced
		// by the clone result, and the caller's reference stays as it was.
		if (apiVersion <= EServiceApiVersion.VERSION_6.getVersionNumber()) {
			findingBlacklistInfo = findingBlacklistInfo.cloneWithNewType(null);
		}

		// The finding id goes into the path, and the commit option points at the latest commit on
		// branchName.
		String path = ServiceClientUris.Legacy.getProject("finding-blacklist", details,
				projectIdOrAlias, findingBlacklistInfo.getFindingId(), ServiceClientUris.createCommitDescriptorOption(
						CommitDescriptor.latestOnBranch(branchName)));

		// Sends the info as an XML PUT and returns the server's reply as plain text.
		return HttpRequest.withHttpClient(getHttpClient(details),
				HttpRequest.put(ISerializationFormat.toXml(), findingBlacklistInfo, IDeserializationFormat.asPlainText(), path));
	}

	@Override
	public String getSourceCode(CommitDescriptor commit, String uniformPath, String projectId,
								ServerDetails details) throws ServiceCallException {
		// Passes the commit as a query option alongside the uniform path in the project URI.
		Pair<String, String> commitDescriptorOption = ServiceClientUris.createCommitDescriptorOption(commit);
		return HttpRequest.withHttpClient(getHttpClient(details),
				HttpRequest.get(IDeserializationFormat.asUnspecifiedPlainText(),
						ServiceClientUris.getProject("source-code-download", details, projectId, uniformPath,
								commitDescriptorOption)));
	}

	@Override
	@SuppressWarnings("unchecked")
	public ProjectMapping[] calculateProjectMappings(ServerDetails details, List<String> uniformPaths,
													 String projectId, String branchName) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();

		// Project and branch are sent only when non-empty, so null and "" both leave the option
		// out.
		if (!StringUtils.isEmpty(projectId)) {
			options.add("project", projectId);
		}
		if (!StringUtils.isEmpty(branchName)) {
			options.add("branch", branchName);
		}

		// Joins the paths with commas, so an empty list gives an empty manifest.
		String uploadManifest = String.join(",", uniformPaths);
		int apiVersion = getLegacyServiceAPIInfo(details).getApiVersion();
		// Servers below VERSION_7 get the manifest in a GET query, so its length is capped. Later
		// servers get the full manifest in a POST body.
		if (apiVersion < EServiceApiVersion.VERSION_7.getVersionNumber()) {
			if (uploadManifest.length() > MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH) {
				// Cuts at the last comma at or before index 6000, so no partial path is sent. For
				// example, with 100-character paths every entry takes 101 characters, so commas
				// sit at 100, 201, and so on. The last one in range is at 5958, which keeps 59
				// paths and drops the rest.
				int lastCommaIndex = uploadManifest.lastIndexOf(',', MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH);
				uploadManifest = uploadManifest.substring(0, lastCommaIndex);
			}
			options.add("file", uploadManifest);

			// On this branch the mappings returned cover only the paths left after the cutoff.
			return HttpRequest.withHttpClient(getHttpClient(details),
					HttpRequest.get(IDeserializationFormat.fromXml(ProjectMapping[].class),
							ServiceClientUris.Legacy.getGlobal("project-mapping", details, options)));
		} else {
			// The manifest is sent whole as a JSON body, while the reply is still read as XML.
			String path = ServiceClientUris.Legacy.getGlobal("project-mapping", details, options);
			return HttpRequest.withHttpClient(getHttpClient(details),
					HttpRequest.post(ISerializationFormat.toJson(), uploadManifest,
							IDeserializationFormat.fromXml(ProjectMapping[].class), path));
		}
	}

	/**
	 * Uploads the given pre-commit data for the given {@code projectId}, based on the given {@code baseCommit}.
	 *
	 * @return the plain text response of the server
	 */
	public String uploadPreCommitData(ServerDetails details, String projectId, CommitDescriptor baseCommit,
									  PreCommitUploadData data) throws ServiceCallException {
		// The data is serialized to JSON by JsonUtils and then sent as plain text in a PUT. The
		// base commit goes into the URI path.
		return HttpRequest.withHttpClient(getHttpClient(details),
				HttpRequest.put(ISerializationFormat.asPlainText(), JsonUtils.serializeToJSON(data),
						IDeserializationFormat.asPlainText(),
						ServiceClientUris.Legacy.getProject("pre-commit", details, projectId,
								baseCommit.toServiceCallFormat())));
	}

	/**
	 * Retrieves the results of a previously scheduled pre-commit computation using the
	 * {@link #uploadPreCommitData(ServerDetails, String, CommitDescriptor, PreCommitUploadData)} method.
	 */
	public FindingDelta getPreCommitResult(ServerDetails details, String projectId) throws ServiceCallException {
		// Reads the same "pre-commit" project URI as the upload, but with GET and without a commit
		// in the path.
		return HttpRequest.withHttpClient(getHttpClient(details),
				HttpRequest.get(IDeserializationFormat.fromXml(FindingDelta.class),
						ServiceClientUris.Legacy.getProject("pre-commit", details, projectId)));
	}

	/**
	 * Retrieves the languages active in the project.
	 */
	public Set<ELanguage> getLanguagesForProject(String projectId, ServerDetails details)
			throws ServiceCallException {
		// The project goes in as a "project" query parameter on a global endpoint, not in the
		// path.
		ELanguage[] languages = HttpRequest.withHttpClient(getHttpClient(details), HttpRequest.get(IDeserializationFormat
						.fromXml(ELanguage[].class),
				ServiceClientUris.Legacy.getGlobal("project-languages", details, Pair.createPair("project", projectId))));
		if (languages == null) {
			// A null reply gives an empty immutable set, while a non-null reply gives a new
			// HashSet.
			return Collections.emptySet();
		}
		return Sets.newHashSet(languages);
	}

	@Override
	public Set<String> getFileExtensionsForProject(String projectId, ServerDetails details) throws ServiceCallException {
		int apiVersion = getLegacyServiceAPIInfo(details).getApiVersion();
		// VERSION_7 and lower return an empty set without sending the extensions request.
		if (apiVersion <= EServiceApiVersion.VERSION_7.getVersionNumber()) {
			return Collections.emptySet();
		}

		List<String> fileExtensions = HttpRequest.withHttpClient(getHttpClient(details), HttpRequest.get(IDeserializationFormat
						.fromJsonList(String.class),
				ServiceClientUris.getProject("file-extensions", details, projectId)));
		if (fileExtensions == null) {
			return Collections.emptySet();
		}
		// Duplicate extensions in the reply collapse into one entry.
		return new HashSet<>(fileExtensions);
	}

	/**
	 * Retrieves all commits that use the given revision.
	 */
	@SuppressWarnings("unchecked")
	public List<CommitDescriptor> getCommitsForRevision(String projectId, ServerDetails details, String revision)
			throws ServiceCallException {
		// The XML response is read as a list of CommitDescriptor elements.
		List<CommitDescriptor> commits = HttpRequest.withHttpClient(getHttpClient(details), HttpRequest.get(IDeserializationFormat
						.fromXmlList(CommitDescriptor.class),
				ServiceClientUris.Legacy.getProject("repository-timestamp-by-revision", details,
						projectId, revision)));
		if (commits == null) {
			// A null reply becomes an immutable empty list, while any other reply is returned as
			// the server sent it.
			return Collections.emptyList();
		}
		return commits;
	}

	/**
	 * Returns the limits on the configuration which are enforced by the pre-commit server for a given Melnevo
	 * instance.
	 */
	public PreCommitServerLimits getPreCommitServerLimits(ServerDetails details) throws ServiceCallException {
		// Global legacy endpoint that takes no project, read as XML.
		return HttpRequest.withHttpClient(getHttpClient(details),
				HttpRequest.get(IDeserializationFormat.fromXml(PreCommitServerLimits.class),
						ServiceClientUris.Legacy.getGlobal("pre-commit-server-limits", details)));
	}

	/**
	 * Gets the baselines that are available in the given {@code projectId} by the given {@code details}.
	 */
	public String[] getBaselines(String projectId, ServerDetails details) throws ServiceCallException {
		// Legacy project endpoint whose reply is read as an XML string array.
		return HttpRequest.withHttpClient(getHttpClient(details),
				HttpRequest.get(IDeserializationFormat.fromXml(String[].class),
						ServiceClientUris.Legacy.getProject("baselines", details, projectId)));
	}

}
