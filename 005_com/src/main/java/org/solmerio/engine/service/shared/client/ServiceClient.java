package org.solmerio.engine.service.shared.client;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.run.ProjectSchedulingFilter;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.service.shared.data.AnalysisProgressDescriptor;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.MetricDistributionEntry;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * High-level methods to interact with a SolmeRio service.
 */
public class ServiceClient extends IdeServiceClient {

	private static final String EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID = "external-analysis";

	/** Get all project details. */
	public List<ProjectInfo> getAllProjectDetails(ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("projects", List.class, "", null, serverDetails, "detail");
	}

	/** Get the info about a container (file/directory). */
	public ContainerInfo getContainerInfo(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("dir", ContainerInfo.class, uniformPath, projectName,
				serverDetails);
	}

	/** Get list of container info (file/directory) recursively. */
	public List<ContainerInfo> getContainerInfosRecursive(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<String, String>();
		options.add("t", commitDescriptor.toServiceCallFormat());
		options.add("recursive", Boolean.TRUE.toString());

		return ServiceClientUtils.uniformPathGetCall("dir", List.class, uniformPath, projectName, serverDetails,
				options);
	}

	/** Get the content of an element. */
	public TokenElementInfo getElementContent(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("content", TokenElementInfo.class, uniformPath, projectName,
				serverDetails);
	}

	/**
	 * Returns the resource (directory or element) metrics or null if no metrics
	 * exist for this resource.
	 */
	public MetricDirectoryEntry getResourceMetrics(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("metrics", MetricDirectoryEntry.class, uniformPath, projectName,
				serverDetails);
	}

	/**
	 * Returns the resource (directory or element) metrics or null if no metrics
	 * exist for this resource.
	 */
	public MetricDirectoryEntry getResourceMetrics(String uniformPath, String projectName, ServerDetails serverDetails,
			CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<String, String>();
		options.add("t", commitDescriptor.toServiceCallFormat());

		return ServiceClientUtils.uniformPathGetCall("metrics", MetricDirectoryEntry.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Returns the architecture assessment data for the resource or null if
	 * missing.
	 */
	public ArchitectureAssessmentInfo getArchitectureAssessment(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<String, String>();
		options.add("t", commitDescriptor.toServiceCallFormat());

		return ServiceClientUtils.uniformPathGetCall("arch-assessment", ArchitectureAssessmentInfo.class, uniformPath,
				projectName, serverDetails, options);
	}

	/**
	 * Returns the metrics of the resource (directory or element) and its
	 * children, recursively.
	 */
	public List<MetricDirectoryEntry> getResourceMetricsRecursive(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<String, String>();
		options.add("t", commitDescriptor.toServiceCallFormat());
		options.add("recursive", Boolean.TRUE.toString());

		return ServiceClientUtils.uniformPathGetCall("metrics", List.class, uniformPath, projectName, serverDetails,
				options);
	}

	/**
	 * Obtains the historic metric information for the uniform path.
	 */
	public List<MetricTrendEntry> getResourceMetricsHistory(String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("metric-history", List.class, uniformPath, projectName,
				serverDetails);
	}

	/**
	 * Obtains the metric distribution for the uniform path.
	 */
	public List<MetricDistributionEntry> getResourceMetricDistribution(String uniformPath, String projectName,
			ServerDetails serverDetails, int principalMetricIndex, List<Integer> metricIndexes,
			List<Double> boundaries) throws ServiceCallException {

		// build the option map
		ListMap<String, String> options = buildMetricDistributionOptions(principalMetricIndex, metricIndexes,
				boundaries);

		return ServiceClientUtils.uniformPathGetCall("metric-distribution", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Obtains the metric distribution for the uniform path at the given commit.
	 */
	public List<MetricDistributionEntry> getResourceMetricDistribution(String uniformPath, String projectName,
			ServerDetails serverDetails, int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries,
			CommitDescriptor commitDescriptor) throws ServiceCallException {
		// build the option map
		ListMap<String, String> options = buildMetricDistributionOptions(principalMetricIndex, metricIndexes,
				boundaries);
		// The commit is added after the shared options so both overloads send the same
		// distribution parameters.
		options.add("t", commitDescriptor.toServiceCallFormat());

		return ServiceClientUtils.uniformPathGetCall("metric-distribution", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/** Builds the metric distribution options map */
	private static ListMap<String, String> buildMetricDistributionOptions(int principalMetricIndex,
			List<Integer> metricIndexes, List<Double> boundaries) {
		ListMap<String, String> options = new ListMap<String, String>();
		options.add("principal-metric-index", String.valueOf(principalMetricIndex));
		// List values are joined with commas, e.g. indexes [0, 2] become "0,2" and boundaries
		// [10.0, 20.0] become "10.0,20.0".
		options.add("metric-indexes", StringUtils.concat(metricIndexes, ","));
		options.add("boundaries", StringUtils.concat(boundaries, ","));
		return options;
	}

	/** Get the metrics description schema for the root container */
	public MetricDirectorySchema getMetricsSchema(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("metric-schema", MetricDirectorySchema.class, "", projectName,
				serverDetails);
	}

	/** Get the metrics description schema for the root container */
	public MetricDirectorySchema getMetricsSchema(String projectName, ServerDetails serverDetails,
			CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<String, String>();
		options.add("t", commitDescriptor.toServiceCallFormat());

		return ServiceClientUtils.uniformPathGetCall("metric-schema", MetricDirectorySchema.class, "", projectName,
				serverDetails, options);
	}

	/** Get the metrics description schema for the non-code metrics */
	public MetricDirectorySchema getNonCodeMetricsSchema(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		// The process path name selects the non-code part of the schema instead of the root
		// container "".
		return ServiceClientUtils.uniformPathGetCall("metric-schema", MetricDirectorySchema.class,
				ExternalProcessStepInfo.PROCESS_PATH_NAME, projectName, serverDetails);
	}

	/** Get all repository log entries */
	public List<RepositoryLogEntry> getAllRepositoryLogEntries(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("repository-log-list", List.class, "", projectName,
				serverDetails);
	}

	/**
	 * Get specified number of repository log entries. If the branch is null
	 * then no branch is passed to the server. Otherwise, the entries for the
	 * specified branch are obtained.
	 */
	public List<RepositoryLogEntry> getRepositoryLogEntries(String projectName, ServerDetails serverDetails,
			int numberOfEntries, String branch) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<String, String>();
		options.add("numberOfEntries", Integer.toString(numberOfEntries));
		// With a null branch no "t" option is sent and the server chooses which commits to list.
		if (branch != null) {
			CommitDescriptor commitDescriptor = CommitDescriptor.latestOnBranch(branch);
			options.add("t", commitDescriptor.toServiceCallFormat());
		}
		List<RepositoryLogEntry> logEntries = ServiceClientUtils.uniformPathGetCall("repository-log-range",
				List.class, "", projectName, serverDetails, options);

		// A null result is turned into an exception so callers never have to handle null.
		if (logEntries == null) {
			throw new ServiceCallException("Call to repository-log-range for project " + projectName + " returned null");
		}

		return logEntries;
	}

	/** Get the repository log entries for the given timestamps. */
	public List<RepositoryLogEntry> getRepositoryLogEntries(String projectName, ServerDetails serverDetails,
			List<Long> timestamps) throws ServiceCallException {
		// A null list fails here with an assertion instead of producing the text "null" in the
		// path.
		CCSMAssert.isNotNull(timestamps, "No timestamps specified");
		// The timestamps are sent as one comma-separated path segment, e.g. [100, 200] becomes
		// "100,200"; the service name carries its own trailing slash.
		return ServiceClientUtils.uniformPathGetCall("repository-log-list/", List.class,
				StringUtils.concat(timestamps, ","), projectName, serverDetails);
	}

	/** Get the according clone information */
	public List<CloneInfo> getCloneInfo(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return getCloneInfo(uniformPath, projectName, serverDetails, false);
	}

	/** Get the according clone information */
	public List<CloneInfo> getCloneInfo(String uniformPath, String projectName, ServerDetails serverDetails,
			boolean recursive) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<String, String>();
		options.add("recursive", String.valueOf(recursive));
		return ServiceClientUtils.uniformPathGetCall("clones", List.class, uniformPath, projectName, serverDetails,
				options);
	}

	/** Get findings. */
	public List<TrackedFinding> getFindings(String uniformPath, String projectName,
			CommitDescriptor commitDescriptor, ServerDetails serverDetails) throws ServiceCallException {

		return getFindings(uniformPath, projectName, null, commitDescriptor, false, serverDetails);
	}

	/** Get findings. */
	public List<TrackedFinding> getFindings(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {

		return getFindings(uniformPath, projectName, null, null, false, serverDetails);
	}

	/**
	 * Get findings summaries for the given uniform path.
	 */
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {

		return ServiceClientUtils.uniformPathGetCall("findings-summary", List.class, uniformPath, projectName,
				serverDetails, new ListMap<String, String>());
	}

	/**
	 * Get findings summaries for the given uniform path at the given commit.
	 */
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {

		ListMap<String, String> options = new ListMap<String, String>();
		options.add("t", commitDescriptor.toServiceCallFormat());

		return ServiceClientUtils.uniformPathGetCall("findings-summary", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/** Get the findings of a container recursively */
	public List<TrackedFinding> getFindingsRecursive(String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {

		return getFindingsRecursive(uniformPath, projectName, null, false, serverDetails);
	}

	/**
	 * Get the findings of a container recursively, see {@link #getFindings}.
	 */
	public List<TrackedFinding> getFindingsRecursive(String uniformPath, String projectName, String baseline,
			boolean includeChangedCodeFindings, ServerDetails serverDetails) throws ServiceCallException {

		return getFindingsRecursive(uniformPath, projectName, baseline, includeChangedCodeFindings, serverDetails, null,
				false);
	}

	/**
	 * Reads the review backlog for the given project.
	 */
	public List<MelnevoIssue> getReviewBacklog(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {

		return ServiceClientUtils.uniformPathGetCall("review-backlog", List.class, "", projectName, serverDetails);
	}

	public MelnevoIssue getIssue(String projectName, String id, ServerDetails serverDetails)
			throws ServiceCallException {

		return ServiceClientUtils.uniformPathGetCall("issues", MelnevoIssue.class, id, projectName, serverDetails,
				new ListMap<String, String>());
	}

	public List<String> getIssueIds(String projectName, ServerDetails serverDetails) throws ServiceCallException {

		return ServiceClientUtils.uniformPathGetCall("issues", List.class, "", projectName, serverDetails,
				new ListMap<String, String>());
	}

	/**
	 * PUT a task to the given project on the service.
	 */
	public static Integer putTask(String project, Task task, ServerDetails serverDetails) throws ServiceCallException {
		String url = ServiceClientUtils.getServiceUrl(serverDetails, project, "tasks");

		// The task id is appended directly to the service URL, so the URL returned by
		// getServiceUrl must already end in a path separator; a null id would append the text
		// "null".
		url += task.getId();

		// try-with-resources closes the client after the request; the IOException caught below can
		// come from closing the client as well as from creating or using it, but the message names
		// only closing.
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPut(url, task),
					Integer.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/** query tasks for given project */
	public List<Task> getTasks(String projectName, Map<String, String> parameters, ServerDetails serverDetails)
			throws ServiceCallException {
		ListMap<String, String> options = new ListMap<String, String>();

		// Each filter key maps to one value; a null value from the map is passed on unchanged.
		for (String filterName : parameters.keySet()) {
			options.add(filterName, parameters.get(filterName));
		}
		return ServiceClientUtils.uniformPathGetCall("tasks", List.class, "", projectName, serverDetails, options);
	}

	public TestExecutionWithPartition getTestExecution(String partition, String uniformPathString, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		// The plain string is turned into a TEST-type uniform path before the call.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(UniformPath.EType.TEST, uniformPathString);
		return ServiceClientUtils.uniformPathGetCall("test-executions", TestExecutionWithPartition.class, uniformPath,
				projectName, serverDetails, ListMap.of("partition", partition));
	}

	public String[] getFindingBlacklist(String projectName, String branchName, ServerDetails serverDetails)
			throws ServiceCallException {

		ListMap<String, String> options = ServiceClientUtils
				.createCommitDescriptorOption(CommitDescriptor.latestOnBranch(branchName));

		return ServiceClientUtils.uniformPathGetCall("finding-blacklist", String[].class, "", projectName,
				serverDetails, options);
	}

	public FindingBlacklistInfo getFindingBlacklistInfo(String projectName, String findingId, String branchName,
			ServerDetails serverDetails) throws ServiceCallException {

		ListMap<String, String> options = ServiceClientUtils
				.createCommitDescriptorOption(CommitDescriptor.latestOnBranch(branchName));

		return ServiceClientUtils.uniformPathGetCall("finding-blacklist", FindingBlacklistInfo.class, findingId,
				projectName, serverDetails, options);
	}

	public void removeFindingBlacklistInfo(String projectName, String findingId, String branchName,
			ServerDetails serverDetails) throws ServiceCallException {

		// The commit option is added by hand as a query string onto the finding id, because this
		// delete call takes no option map; the id itself is not encoded.
		String url = findingId;
		// latestOnBranch pins the removal to the head of the given branch.
		url += "?t=" + CommitDescriptor.latestOnBranch(branchName).toServiceCallFormat();

		ServiceClientUtils.uniformPathDeleteCall("finding-blacklist", String.class, url, projectName, serverDetails);
	}

	/**
	 * Get the content of an element.
	 */
	public String getContent(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return getContent(null, uniformPath, projectName, serverDetails);
	}

	/**
	 * Get the language of an element at the given commit, or null if no element
	 * info is returned.
	 */
	public ELanguage getLanguage(CommitDescriptor commitDescriptor, String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		ListMap<String, String> options = ServiceClientUtils.createCommitDescriptorOption(commitDescriptor);

		TokenElementInfo tokenElementInfo = getTokenElementInfo(uniformPath, projectName, serverDetails, options);

		// A missing element info gives null instead of an exception.
		return tokenElementInfo == null ? null : tokenElementInfo.getLanguage();
	}

	/** Retrieves the log entry for a specific change request */
	@SuppressWarnings("unchecked")
	public List<Long> getRepositoryLogByCR(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("repository-timestamp-by-issue/", List.class, uniformPath,
				projectName, serverDetails);
	}

	/**
	 * Uploads the analysis profile zip archive to the server and returns the
	 * server's response.
	 */
	public String uploadAnalysisProfile(File analysisProfile, ServerDetails serverDetails) throws ServiceCallException {
		return uploadConfigurationFile("analysis-profile-export", "analysisProfile", analysisProfile, serverDetails,
				"");
	}

	/**
	 * Uploads the project configuration zip archive to the server and returns
	 * the server's response.
	 */
	public String uploadProjectConfiguration(File projectConfig, ServerDetails serverDetails)
			throws ServiceCallException {
		return uploadConfigurationFile("project-configuration-export", "projectConfiguration", projectConfig,
				serverDetails, "");
	}

	/**
	 * Uploads the project backup zip archive to the server.
	 */
	public String importProjectBackup(File backupFile, ServerDetails serverDetails) throws ServiceCallException {
		return uploadConfigurationFile("import-backup", "backup", backupFile, serverDetails,
				ServiceClientUtils.createOptionString("fail-on-error", "true"));
	}

	/**
	 * Uploads a zip archive to the server.
	 */
	public String uploadConfigurationFile(String targetService, String parameterName, File configFile,
			ServerDetails serverDetails, String options) throws ServiceCallException {
		HttpEntity multiPartEntity = ServiceClientUtils.createMultiPartEntity(parameterName,
				Collections.singletonList(configFile));

		return postMultiPartEntity(targetService, multiPartEntity, serverDetails, null, options);
	}

	/**
	 * Posts the given multi part entity instance to the given service _on the
	 * server_.
	 */
	public String postMultiPartEntity(String targetService, HttpEntity entity, ServerDetails serverDetails)
			throws ServiceCallException {
		return postMultiPartEntity(targetService, entity, serverDetails, null, "");
	}

	/**
	 * Posts the given multi part entity instance to the given service.
	 */
	public String postMultiPartEntity(String targetService, HttpEntity entity, ServerDetails serverDetails,
			String project, String options) throws ServiceCallException {
		// The options string is appended unchanged, so it must be empty or an already formed query
		// string such as one from createOptionString.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, project, targetService) + options;

		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			HttpPost post = new HttpPost(url);
			post.setEntity(entity);

			return ServiceClientUtils.executeRequest(httpClient, post, String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * PUTs the given value of a server option to the server.
	 */
	public String putServerOption(String optionName, IOption optionValue, ServerDetails serverDetails)
			throws ServiceCallException {
		// The option name is placed in the query string without encoding.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, null, "options") + "server?name=" + optionName;

		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPut(url, optionValue),
					String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Creates the given external credentials on the server.
	 */
	public String createExternalCredentials(String credentialsName, Object externalCredentials,
			ServerDetails serverDetails) throws ServiceCallException {
		// The credentials name becomes part of the path without encoding.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, null, "external-credentials/" + credentialsName);

		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			String string = ServiceClientUtils.executeRequest(httpClient,
					ServiceClientUtils.createPut(url, externalCredentials), String.class);
			return string;
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	public String schedulerCommand(ESchedulerCommand command, ServerDetails serverDetails) throws ServiceCallException {
		// The enum constant name is appended as the last path segment, so renaming a constant
		// changes the URL.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, null, "scheduler/") + command.name();
		HttpPost post = new HttpPost(url);

		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, post, String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	public String setSchedulerMode(ProjectSchedulingFilter.ESchedulingMode mode, ServerDetails serverDetails)
			throws ServiceCallException {
		// As with scheduler commands, the mode's constant name is the final path segment.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, null, "scheduler-pause/") + mode.name();
		HttpPut put = new HttpPut(url);

		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, put, String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/** Get token churn info. */
	public List<TokenElementChurnInfo> getTokenElementChurn(String uniformPath, String projectName,
			ServerDetails serverDetails, long from, long to) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<String, String>();
		options.add("t1", Long.toString(from));
		options.add("t2", Long.toString(to));
		return ServiceClientUtils.uniformPathGetCall("element-churn", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Opens an external analyses session on the server and returns the session
	 * ID. From this point on, new external analysis results can be added using
	 * {@link #uploadExternalAnalysisResults(String, ExternalAnalysisImportInfos,
	 * String, ServerDetails)} to the open session. Finally, the session can be
	 * committed to apply the external analysis session on the server.
	 */
	public String openExternalAnalysisSession(CommitDescriptor commitDescriptor, String message, String partition,
			String projectName, ServerDetails serverDetails) throws ServiceCallException {
		return openExternalAnalysisSession(commitDescriptor, message, partition, projectName, serverDetails, false, false);
	}

	/**
	 * Opens an external analyses session on the server and returns the session
	 * ID. From this point on, new external analysis results can be added using
	 * {@link #uploadExternalAnalysisResults(String, ExternalAnalysisImportInfos,
	 * String, ServerDetails)} to the open session. Finally, the session can be
	 * committed to apply the external analysis session on the server.
	 */
	public String openExternalAnalysisSession(CommitDescriptor commitDescriptor, String message, String partition,
			String projectName, ServerDetails serverDetails, boolean adjustTimestamp, boolean moveToLastCommit) throws ServiceCallException {

		ListMap<String, String> options = new ListMap<String, String>();
		options.add("t", commitDescriptor.toServiceCallFormat());
		options.add("message", message);
		options.add("partition", partition);
		options.add("adjusttimestamp", Boolean.toString(adjustTimestamp));
		options.add("movetolastcommit", Boolean.toString(moveToLastCommit));

		// Opening the session uses a GET on the same service id that later takes the PUT uploads
		// and the POST commit.
		String sessionId = ServiceClientUtils.uniformPathGetCall(EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID, String.class, "",
				projectName, serverDetails, options);
		// Without a session id, uploads and the commit cannot address the session, so a null id
		// fails right away.
		if (sessionId == null) {
			throw new ServiceCallException("No session ID returned from the server!");
		}

		return sessionId;
	}

	/**
	 * Uploads the external analysis results to the given external analysis
	 * session on the server.
	 */
	public String uploadExternalAnalysisResults(String sessionId, ExternalAnalysisImportInfos importInfos,
			String projectName, ServerDetails serverDetails) throws ServiceCallException {
		// The session id is appended directly after the service URL; the commit below builds the
		// same URL, so both must use the identical id.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, projectName, EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID)
				+ sessionId;

		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPut(url, importInfos),
					String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Commits the external analysis session to the server.
	 */
	public String commitExternalAnalysisSession(String sessionId, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		String url = ServiceClientUtils.getServiceUrl(serverDetails, projectName, EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID)
				+ sessionId;

		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			// An empty POST body on the session URL is what commits the session.
			return ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPost(url, ""),
					String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Calls 'create-default-analysis-profiles' service, which creates the
	 * default analysis profiles on the server.
	 */
	public void createDefaultAnalysisProfiles(ServerDetails serverDetails) throws ServiceCallException {
		ServiceClientUtils.uniformPathGetCall("create-default-analysis-profiles", String.class, "", null,
				serverDetails);
	}

	/** Retrieve information about the current user. */
	public User getCurrentUser(ServerDetails serverDetails) throws ServiceCallException {
		// ":current" is sent in place of a user name to fetch the calling user.
		return ServiceClientUtils.uniformPathGetCall("users", User.class, ":current", null, serverDetails);
	}

	/**
	 * Retrieve information about the given user group.
	 */
	public UserGroup getUserGroup(String groupName, ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("user-groups", UserGroup.class, groupName, null, serverDetails);
	}

	/**
	 * Returns the corresponding error messages of the given worker log entries.
	 */
	public List<String> getWorkerLogEntryDetails(List<ShortWorkerLog> shortLogEntries, ServerDetails serverDetails,
			String projectName) {
		// The result holds one message per input entry in the same order, because per-entry errors
		// are returned as text rather than thrown.
		return CollectionUtils.map(shortLogEntries,
				shortLogEntry -> getWorkerLogErrorMessage(shortLogEntry, serverDetails, projectName));

	}

	/**
	 * Returns the corresponding error messages of the given service log entries.
	 */
	public List<String> getServiceLogEntryDetails(List<ShortServiceLog> shortLogEntries, ServerDetails serverDetails,
			String projectName) {
		return CollectionUtils.map(shortLogEntries,
				shortLogEntry -> getServiceLogErrorMessage(shortLogEntry, serverDetails, projectName));

	}

	/**
	 * Returns the corresponding error message of the given worker log entry.
	 */
	public String getWorkerLogErrorMessage(ShortWorkerLog shortLogEntry, ServerDetails serverDetails,
			String projectName) {

		return getLogErrorMessage("worker-detailed-log", shortLogEntry, serverDetails, projectName);
	}

	/** Returns the corresponding error message of the given entry (of given log type) */
	private static String getLogErrorMessage(String detailedLogServiceName, ShortLogEntryBase shortLogEntry,
			ServerDetails serverDetails, String projectName) {
		return getLogMessage(detailedLogServiceName, shortLogEntry, serverDetails, projectName, "error-messages");
	}

	/**
	 * Returns the corresponding error/warning message of the given entry (of
	 * given log type)
	 */
	private static String getLogMessage(String detailedLogServiceName, ShortLogEntryBase shortLogEntry,
			ServerDetails serverDetails, String projectName, String messageType) {
		// Failures of the service call never propagate; they are turned into a readable
		// placeholder string, so callers always get one message per entry.
		try {
			Pair<String, String> projectNameOption = new Pair<>("project", projectName);

			String errorMessage = ServiceClientUtils.simpleGetCall(
					detailedLogServiceName + "/" + messageType + "/" + shortLogEntry.getTimestamp(), String.class,
					null, serverDetails, projectNameOption);
			// A null or empty body from the server counts as no message and falls through to the
			// placeholder below.
			if (!StringUtils.isEmpty(errorMessage)) {
				return errorMessage;
			}

			// The placeholder text says "worker" log even when this is reached for service log
			// entries or warning messages.
			return "(Server returned empty worker log error message.)";
		} catch (ServiceCallException e) {
			return "(Error retrieving worker log message for timestamp " + shortLogEntry.getTimestamp() + ": '" +
					e.getMessage() + "')";
		}
	}

	/**
	 * Returns the corresponding error message of the given service log entry.
	 */
	public String getServiceLogErrorMessage(ShortServiceLog shortLogEntry, ServerDetails serverDetails,
			String projectName) {

		return getLogErrorMessage("service-detailed-log", shortLogEntry, serverDetails, projectName);
	}

	/**
	 * Returns the corresponding warning message of the given service log entry.
	 */
	public String getServiceLogWarningMessage(ShortServiceLog shortLogEntry, ServerDetails serverDetails,
			String projectName) {
		return getLogMessage("service-detailed-log", shortLogEntry, serverDetails, projectName,
				"warning-messages");
	}

	/** Get the current analysis progress. */
	public List<AnalysisProgressDescriptor> getAnalysisProgress(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.simpleGetCall("analysis-progress", List.class, projectName, serverDetails);
	}

	/** Read the latest repository log entry on a specific branch. */
	public RepositoryLogEntry getLatestRepositoryLogEntryOnBranch(String projectName, ServerDetails serverDetails,
			String branch) throws ServiceCallException {

		// Only one entry is requested, so the first element is the latest commit on the branch;
		// the branch is sent as "branches" rather than as a "t" option.
		List<RepositoryLogEntry> entries = ServiceClientUtils.uniformPathGetCall("repository-log-range",
				List.class, "", projectName, serverDetails,
				ListMap.of("numberOfEntries", "1", "branches", branch));

		// A null result and an empty list are both reported as failure instead of returning null.
		if (entries != null && !entries.isEmpty()) {
			return entries.get(0);
		}

		throw new ServiceCallException("Unable to get latest commit for branch " + branch);
	}

	/**
	 * Uploads a set of files of an external tool to the external-report
	 * service.
	 */
	public void uploadExternalAnalysisReports(String project, EReportFormat reportFormat,
			CommitDescriptor commitDescriptor, String commitMessage, String partition,
			ServerDetails serverDetails, File... reportFiles) throws ServiceCallException {
		uploadExternalAnalysisReports(project, reportFormat, commitDescriptor, commitMessage, partition,
				serverDetails, null, reportFiles);
	}

	/**
	 * Uploads a set of files of an external tool to the external-report
	 * service.
	 */
	public void uploadExternalAnalysisReports(String project, EReportFormat reportFormat,
			CommitDescriptor commitDescriptor, String commitMessage, String partition,
			ServerDetails serverDetails, String pathPrefix, File... reportFiles) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		options.add("format", reportFormat.name());
		options.add("message", commitMessage);
		options.add("partition", partition);
		options.add("t", commitDescriptor.toServiceCallFormat());
		// path-prefix is sent only when given; the other options are always added, even if null.
		options.addIfNotNull("path-prefix", pathPrefix);

		// All report files go into one multipart entity under the parameter name "report".
		HttpEntity multiPartEntity = ServiceClientUtils.createMultiPartEntity("report", Arrays.asList(reportFiles));

		String response = postMultiPartEntity("external-report", multiPartEntity, serverDetails, project,
				ServiceClientUtils.createOptionString(options));

		// Any response other than the exact string "success" fails this assertion; a null response
		// throws a NullPointerException here instead.
		CCSMAssert.isTrue(response.equals("success"), "This service should always return success");
	}

	/** Upload non code metrics */
	public static void uploadNonCodeMetrics(ServerDetails serverDetails, String project,
			CommitDescriptor commit, String partition, String uploadMessage, boolean adjustTimestamp, Object... nonCodeMetric) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		options.add("adjustTimestamp", String.valueOf(adjustTimestamp));
		options.add("message", uploadMessage);
		options.add("partition", partition);
		options.add("t", commit.toServiceCallFormat());
		// skip-session makes this a single PUT call instead of a session that is opened, filled
		// and committed.
		options.add("skip-session", "true");

		String url = ServiceClientUtils.getServiceUrl(serverDetails,
				project, "add-non-code-metrics")
				+ ServiceClientUtils.createOptionString(options);

		String response = ServiceClientUtils.performCall(String.class, serverDetails,
				ServiceClientUtils.createPutForJsonContent(url, nonCodeMetric));

		// Same rule as for external reports: only the exact text "success" is accepted, and a null
		// response throws a NullPointerException.
		CCSMAssert.isTrue(response.equals("success"), "This service should always return success");
	}

	/**
	 * Get test coverage information for the given uniformPath (can be any
	 * container).
	 */
	public LineCoverageInfo getTestCoverage(String uniformPath, String projectName, ServerDetails serverDetails, boolean
			includeMethodLevelCoverage) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<String, String>();
		// The option is left out entirely when false, not sent as "false".
		if (includeMethodLevelCoverage) {
			options.add("include-method-coverage", Boolean.toString(true));
		}

		return ServiceClientUtils.uniformPathGetCall("test-coverage", LineCoverageInfo.class, uniformPath,
				projectName, serverDetails, options);

	}

	/** Get the default branch name configured for the project */
	public String getDefaultBranchName(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		// A null BranchesInfo from the call would raise a NullPointerException here.
		return ServiceClientUtils.simpleGetCall("branches", BranchesInfo.class, projectName, serverDetails)
				.getDefaultBranchName();
	}

	/**
	 * Send a preview request for the branches retriever. Returns the list of
	 * branches retrieved with these settings.
	 */
	public List<String> previewRepositoryBranches(ServerDetails serverDetails, ProjectConfiguration projectConfiguration)
			throws ServiceCallException {
		// A global URL, not bound to a project, because the configuration is only previewed here.
		String url = ServiceClientUtils.getGlobalServiceUrl(serverDetails, "branches-retriever", null);
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient,
					ServiceClientUtils.createPost(url, projectConfiguration), List.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}
}
