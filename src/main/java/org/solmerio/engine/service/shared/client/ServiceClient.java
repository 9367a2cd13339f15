package org.solmerio.engine.service.shared.client;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import com.melnevo.ide.commons.client.IdeServiceClient;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.ssl.SSLContexts;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.run.ProjectSchedulingFilter;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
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
import org.solmerio.engine.service.api.writer.JsonSerializer;
import org.solmerio.engine.service.api.writer.XmlSerializer;
import org.solmerio.engine.service.shared.data.AnalysisProgressDescriptor;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.MetricDistributionEntry;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

/**
 * A client for invoking services on the server.
 */
public class ServiceClient extends IdeServiceClient {

	/** Id of the external-analysis service. */
	private static final String EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID = "external-analysis";

	/** Retrieve the details for all projects configured on the server. */
	public List<ProjectInfo> getAllProjectDetails(ServerDetails serverDetails) throws ServiceCallException {
		// An empty uniform path and a null project make this a server-wide call. The extra
		// "detail" argument asks for full project details.
		return ServiceClientUtils.uniformPathGetCall("projects", List.class, "", null, serverDetails, "detail");
	}

	/** Retrieve the {@link ContainerInfo} for the specified project/path */
	public ContainerInfo getContainerInfo(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("dir", ContainerInfo.class, uniformPath, projectName,
				serverDetails);
	}

	/**
	 * Retrieve the {@link ContainerInfo}s of the specified project/path
	 * recursively.
	 */
	public List<ContainerInfo> getContainerInfosRecursive(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// The commit descriptor selects the state to read. "recursive" set to true asks for the
		// whole subtree and not just the given directory.
		options.add("t", commitDescriptor.toServiceCallFormat());
		options.add("recursive", Boolean.TRUE.toString());
		return ServiceClientUtils.uniformPathGetCall("dir", List.class, uniformPath, projectName, serverDetails,
				options);
	}

	/**
	 * Retrieve the {@link TokenElementInfo} for the specified project/path
	 * configuration
	 */
	public TokenElementInfo getElementContent(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("content", TokenElementInfo.class, uniformPath, projectName,
				serverDetails);
	}

	/**
	 * Get the metric values for the given path.
	 */
	public MetricDirectoryEntry getResourceMetrics(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("metrics", MetricDirectoryEntry.class, uniformPath, projectName,
				serverDetails);
	}

	/**
	 * Get the metric values for the given path and commit descriptor.
	 */
	public MetricDirectoryEntry getResourceMetrics(String uniformPath, String projectName, ServerDetails serverDetails,
			CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// This is the same call as the overload without a commit, plus the "t" option that selects
		// the analysed state.
		options.add("t", commitDescriptor.toServiceCallFormat());
		return ServiceClientUtils.uniformPathGetCall("metrics", MetricDirectoryEntry.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Get the architecture assessment for the given path for a single commit.
	 */
	public ArchitectureAssessmentInfo getArchitectureAssessment(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		options.add("t", commitDescriptor.toServiceCallFormat());
		return ServiceClientUtils.uniformPathGetCall("arch-assessment", ArchitectureAssessmentInfo.class, uniformPath,
				projectName, serverDetails, options);
	}

	/**
	 * Get the metric values of the given path recursively.
	 */
	public List<MetricDirectoryEntry> getResourceMetricsRecursive(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		options.add("t", commitDescriptor.toServiceCallFormat());
		options.add("recursive", Boolean.TRUE.toString());
		return ServiceClientUtils.uniformPathGetCall("metrics", List.class, uniformPath, projectName, serverDetails,
				options);
	}

	/**
	 * Returns the history of an entry's metric values.
	 *
	 * @param uniformPath
	 *            The uniform path.
	 * @param projectName
	 *            The project name.
	 * @param serverDetails
	 *            Contains login and server details.
	 * @return Returns a list of metric trend entries.
	 */
	public List<MetricTrendEntry> getResourceMetricsHistory(String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("metric-history", List.class, uniformPath, projectName,
				serverDetails);
	}

	/**
	 * Get the metric values distribution for the given path and specified
	 * distribution metrics.
	 *
	 * @param uniformPath
	 *            The uniformPath for which distribution is to be extracted.
	 * @param projectName
	 *            The project name.
	 * @param serverDetails
	 *            Contains login and server details.
	 * @param principalMetricIndex
	 *            The index of the metric that should be used for sorting.
	 * @param metricIndexes
	 *            List of metric indexes for which the distribution should be
	 *            extracted.
	 * @param boundaries
	 *            List of boundaries for which the distribution should be
	 *            extracted.
	 */
	public List<MetricDistributionEntry> getResourceMetricDistribution(String uniformPath, String projectName,
			ServerDetails serverDetails, int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries)
			throws ServiceCallException {
		ListMap<String, String> options = buildMetricDistributionOptions(principalMetricIndex, metricIndexes,
				boundaries);

		return ServiceClientUtils.uniformPathGetCall("metric-distribution", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Get the metric values distribution for the given path and specified
	 * distribution metrics.
	 *
	 * @param uniformPath
	 *            The uniformPath for which distribution is to be extracted.
	 * @param projectName
	 *            The project name.
	 * @param serverDetails
	 *            Contains login and server details.
	 * @param principalMetricIndex
	 *            The index of the metric that should be used for sorting.
	 * @param metricIndexes
	 *            List of metric indexes for which the distribution should be
	 *            extracted.
	 * @param boundaries
	 *            List of boundaries for which the distribution should be
	 *            extracted.
	 * @param commitDescriptor
	 *            The commit descriptor of the requested metric distribution.
	 */
	public List<MetricDistributionEntry> getResourceMetricDistribution(String uniformPath, String projectName,
			ServerDetails serverDetails, int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries,
			CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = buildMetricDistributionOptions(principalMetricIndex, metricIndexes,
				boundaries);

		// The commit option is added after the shared distribution options, so both overloads send
		// the same three keys plus "t".
		options.add("t", commitDescriptor.toServiceCallFormat());

		return ServiceClientUtils.uniformPathGetCall("metric-distribution", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Create metric distribution options.
	 *
	 * @param principalMetricIndex
	 *            The index of the metric that should be used for sorting.
	 * @param metricIndexes
	 *            List of metric indexes for which the distribution should be
	 *            extracted.
	 * @param boundaries
	 *            List of boundaries for which the distribution should be
	 *            extracted.
	 */
	private static ListMap<String, String> buildMetricDistributionOptions(int principalMetricIndex,
			List<Integer> metricIndexes, List<Double> boundaries) {
		ListMap<String, String> options = new ListMap<>();
		// The principal index is sent as a decimal string; 2 becomes "2".
		options.add("principal-metric-index", String.valueOf(principalMetricIndex));
		// Indexes and boundaries are each joined with commas. For example, indexes [0, 3, 5] give
		// "0,3,5" and boundaries [0.5, 10.0] give "0.5,10.0".
		options.add("metric-indexes", StringUtils.concat(metricIndexes, ","));
		options.add("boundaries", StringUtils.concat(boundaries, ","));
		return options;
	}

	/**
	 * Get the metric schema used in the given analysis project.
	 *
	 * @param projectName
	 *            The project name.
	 * @param serverDetails
	 *            Contains login and server details.
	 */
	public MetricDirectorySchema getMetricsSchema(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		// An empty uniform path requests the schema for the whole project.
		return ServiceClientUtils.uniformPathGetCall("metric-schema", MetricDirectorySchema.class, "", projectName,
				serverDetails);
	}

	/**
	 * Get the metric schema used in the given analysis project for a given
	 * commit descriptor.
	 *
	 * @param projectName
	 *            The project name.
	 * @param serverDetails
	 *            Contains login and server details.
	 * @param commitDescriptor
	 *            The commit descriptor of the requested metric schema.
	 */
	public MetricDirectorySchema getMetricsSchema(String projectName, ServerDetails serverDetails,
			CommitDescriptor commitDescriptor) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		options.add("t", commitDescriptor.toServiceCallFormat());
		return ServiceClientUtils.uniformPathGetCall("metric-schema", MetricDirectorySchema.class, "", projectName,
				serverDetails, options);
	}

	/**
	 * Get the metric schema for non-code metrics used in the given analysis
	 * project.
	 *
	 * @param projectName
	 *            The project name.
	 * @param serverDetails
	 *            Contains login and server details.
	 */
	public MetricDirectorySchema getNonCodeMetricsSchema(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		// Passing the process path name as the uniform path selects the schema for non-code
		// metrics instead of code metrics.
		return ServiceClientUtils.uniformPathGetCall("metric-schema", MetricDirectorySchema.class,
				ExternalProcessStepInfo.PROCESS_PATH_NAME, projectName, serverDetails);
	}

	/** Get all entries of the repository log. */
	public List<RepositoryLogEntry> getAllRepositoryLogEntries(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("repository-log-list", List.class, "", projectName,
				serverDetails);
	}

	/**
	 * Retrieve the given number of latest log entries from the repository log.
	 *
	 * @param projectName
	 *            The project to get the entries for.
	 * @param numberOfEntries
	 *            The number of entries to retrieve.
	 * @param branch
	 *            The optional branch name for which to read the latest log
	 *            entries.
	 */
	public List<RepositoryLogEntry> getRepositoryLogEntries(String projectName, ServerDetails serverDetails,
			int numberOfEntries, String branch) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		options.add("numberOfEntries", Integer.toString(numberOfEntries));
		// Without a branch no "t" option is sent, and the server chooses which history to read.
		if (branch != null) {
			options.add("t", CommitDescriptor.latestOnBranch(branch).toServiceCallFormat());
		}
		List<RepositoryLogEntry> logEntries = ServiceClientUtils.uniformPathGetCall("repository-log-range", List.class,
				"", projectName, serverDetails, options);

		// A null result becomes an exception, so a successful return is always a non-null list.
		if (logEntries == null) {
			throw new ServiceCallException(
					"Call to repository-log-range for project " + projectName + " returned null");
		}
		return logEntries;
	}

	/**
	 * Retrieve the log entries from the repository log for the given list of
	 * dates given as timestamps.
	 *
	 * @param projectName
	 *            The project to get the entries for.
	 * @param timestamps
	 *            the list of timestamps for which to get the log entries.
	 */
	public List<RepositoryLogEntry> getRepositoryLogEntries(String projectName, ServerDetails serverDetails,
			List<Long> timestamps) throws ServiceCallException {
		// Only null is rejected. An empty list passes and yields an empty path segment.
		CCSMAssert.isNotNull(timestamps, "No timestamps specified");
		// The timestamps are joined into one path segment; for example [1000, 2000] becomes
		// "1000,2000".
		return ServiceClientUtils.uniformPathGetCall("repository-log-list/", List.class,
				StringUtils.concat(timestamps, ","), projectName, serverDetails);
	}

	/**
	 * Retrieve the cloning information for the given path.
	 */
	public List<CloneInfo> getCloneInfo(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		// This defaults to non-recursive, so only clones for the exact path are returned.
		return getCloneInfo(uniformPath, projectName, serverDetails, false);
	}

	/**
	 * Retrieve the cloning information for the given path.
	 *
	 * @param recursive
	 *            If false only clones for the exact path are provided, else
	 *            also for resources of the folder and its subfolders.
	 */
	public List<CloneInfo> getCloneInfo(String uniformPath, String projectName, ServerDetails serverDetails,
			boolean recursive) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// The boolean is sent as "true" or "false".
		options.add("recursive", String.valueOf(recursive));
		return ServiceClientUtils.uniformPathGetCall("clones", List.class, uniformPath, projectName, serverDetails,
				options);
	}

	/**
	 * Retrieve the findings for the given path at the given commit.
	 */
	public List<TrackedFinding> getFindings(String uniformPath, String projectName,
			CommitDescriptor commitDescriptor, ServerDetails serverDetails) throws ServiceCallException {
		// Neither baseline nor changed-code findings are requested, and the findings are read at
		// the given commit.
		return findingsOf(getFindings(uniformPath, projectName, null, commitDescriptor, false, serverDetails));
	}

	/**
	 * Retrieve the findings for the given path.
	 */
	public List<TrackedFinding> getFindings(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		// Without a commit descriptor the server chooses which state to read.
		return findingsOf(getFindings(uniformPath, projectName, null, null, false, serverDetails));
	}

	/**
	 * Retrieve a summary of the findings for the given path. Does not include
	 * information on details of the findings.
	 */
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		// An empty options map is passed, so no commit is sent and the server chooses the state.
		return ServiceClientUtils.uniformPathGetCall("findings-summary", List.class, uniformPath, projectName,
				serverDetails, new ListMap<>());
	}

	/**
	 * Retrieve a summary of all findings for the given path at the given
	 * commit. Does not include information on details of the findings.
	 */
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String uniformPath, String projectName,
			ServerDetails serverDetails, CommitDescriptor commitDescriptor)
					throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		options.add("t", commitDescriptor.toServiceCallFormat());
		return ServiceClientUtils.uniformPathGetCall("findings-summary", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Retrieve the findings for the given path recursively.
	 */
	public List<TrackedFinding> getFindingsRecursive(String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		// This defaults to no baseline and no changed-code findings.
		return getFindingsRecursive(uniformPath, projectName, null, false, serverDetails);
	}

	/**
	 * Retrieve the findings for the given path recursively.
	 */
	public List<TrackedFinding> getFindingsRecursive(String uniformPath, String projectName, String baseline,
			boolean includeChangedCodeFindings, ServerDetails serverDetails) throws ServiceCallException {
		// No commit is passed (the server chooses the state) and non-relevant code findings are left out.
		return findingsOf(getFindingsRecursive(uniformPath, projectName, baseline, includeChangedCodeFindings,
				serverDetails, null));
	}

	/** Returns the findings of the server's answer, or <code>null</code> if there is none. */
	private static List<TrackedFinding> findingsOf(FindingsWithCount findingsWithCount) {
		if (findingsWithCount == null) {
			return null;
		}
		return findingsWithCount.getFindings();
	}

	/** Get all issues from the review backlog. */
	public List<MelnevoIssue> getReviewBacklog(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("review-backlog", List.class, "", projectName, serverDetails);
	}

	/** Get the information for a single issue with the given id. */
	public MelnevoIssue getIssue(String projectName, String id, ServerDetails serverDetails)
			throws ServiceCallException {
		// The issue id is used as the uniform path segment.
		return ServiceClientUtils.uniformPathGetCall("issues", MelnevoIssue.class, id, projectName, serverDetails,
				new ListMap<>());
	}

	/** Get all issue ids from the repository. */
	public List<String> getIssueIds(String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("issues", List.class, "", projectName, serverDetails,
				new ListMap<>());
	}

	/** Put a task to the server. */
	public static Integer putTask(String project, Task task, ServerDetails serverDetails) throws ServiceCallException {
		String url = ServiceClientUtils.getServiceUrl(serverDetails, project, "tasks");
		// The task id becomes the last part of the URL, so each task is written to its own address
		// with a PUT.
		url += task.getId();
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPut(url, task),
					Integer.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/** Get all tasks from the repository of the given project. */
	public List<Task> getTasks(String projectName, Map<String, String> parameters, ServerDetails serverDetails)
			throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// Every filter entry is forwarded as a query option under its own key. The map must not be
		// null.
		for (String filterName : parameters.keySet()) {
			options.add(filterName, parameters.get(filterName));
		}
		return ServiceClientUtils.uniformPathGetCall("tasks", List.class, "", projectName, serverDetails, options);
	}

	/** Get a single test execution with the given uniform path. */
	public TestExecutionWithPartition getTestExecution(String partition, String uniformPathString, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		// The plain string is converted to a test-type uniform path first. The partition is sent
		// as a query option.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(UniformPath.EType.TEST_EXECUTION, uniformPathString);
		return ServiceClientUtils.uniformPathGetCall("test-executions", TestExecutionWithPartition.class, uniformPath,
				projectName, serverDetails,
				ListMap.of("partition", partition));
	}

	/** Get the finding blacklist for the given project and branch. */
	public String[] getFindingBlacklist(String projectName, String branchName, ServerDetails serverDetails)
			throws ServiceCallException {
		// The blacklist is always read at the latest commit of the given branch, never at an older
		// one.
		ListMap<String, String> options = ServiceClientUtils
				.createCommitDescriptorOption(CommitDescriptor.latestOnBranch(branchName));
		return ServiceClientUtils.uniformPathGetCall("finding-blacklist", String[].class, "", projectName,
				serverDetails, options);
	}

	/** Get the blacklist information for the given project, branch and id. */
	public FindingBlacklistInfo getFindingBlacklistInfo(String projectName, String findingId, String branchName,
			ServerDetails serverDetails)
					throws ServiceCallException {
		ListMap<String, String> options = ServiceClientUtils
				.createCommitDescriptorOption(CommitDescriptor.latestOnBranch(branchName));
		return ServiceClientUtils.uniformPathGetCall("finding-blacklist", FindingBlacklistInfo.class, findingId,
				projectName, serverDetails, options);
	}

	/** Remove the specified finding blacklisting. */
	public void removeFindingBlacklistInfo(String projectName, String findingId, String branchName,
			ServerDetails serverDetails)
					throws ServiceCallException {
		String url = findingId;
		// The commit option is put directly into the path string here because this delete call
		// takes no options map. The descriptor points at the latest commit on the branch.
		url += "?t=" + CommitDescriptor.latestOnBranch(branchName).toServiceCallFormat();
		ServiceClientUtils.uniformPathDeleteCall("finding-blacklist", String.class, url, projectName, serverDetails);
	}

	/**
	 * Retrieve the content of the element at the given path.
	 */
	public String getContent(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return getSourceCode(null, uniformPath, projectName, serverDetails);
	}

	/**
	 * Retrieve the language of the element at the given path and commit, or
	 * null if no element info is returned.
	 */
	public ELanguage getLanguage(CommitDescriptor commitDescriptor, String uniformPath, String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		ListMap<String, String> options = ServiceClientUtils.createCommitDescriptorOption(commitDescriptor);
		BasicTokenElementInfo tokenElementInfo = ServiceClientUtils.uniformPathGetCall("content/",
				BasicTokenElementInfo.class, uniformPath, projectName, serverDetails, options);
		// Missing element info gives null instead of an exception.
		return tokenElementInfo == null ? null : tokenElementInfo.getLanguage();
	}

	/**
	 * For a given change request, retrieve all commits that belong to the
	 * change request.
	 *
	 * @param uniformPath
	 *            the uniform path of the requested change request.
	 * @param projectName
	 *            the project the change request belongs to.
	 * @param serverDetails
	 *            the destination server details.
	 * @return list of commit timestamps that belong to the change request.
	 */
	public List<Long> getRepositoryLogByCR(String uniformPath, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("repository-timestamp-by-issue/", List.class, uniformPath,
				projectName, serverDetails);
	}

	/** Uploads an analysis profile to the server. */
	public String uploadAnalysisProfile(File analysisProfile, ServerDetails serverDetails) throws ServiceCallException {
		// An empty options string means no query parameters are added.
		return uploadConfigurationFile("analysis-profile-export", "analysisProfile", analysisProfile, serverDetails, "");
	}

	/**
	 * Uploads an project configuration to the server.
	 */
	public String uploadProjectConfiguration(File projectConfig, ServerDetails serverDetails)
			throws ServiceCallException {
		return uploadConfigurationFile("project-configuration-export", "projectConfiguration", projectConfig,
				serverDetails, "");
	}

	/**
	 * Uploads a project backup to the server and imports it.
	 */
	public String importProjectBackup(File backupFile, ServerDetails serverDetails) throws ServiceCallException {
		// fail-on-error is set so that the import reports errors instead of skipping them.
		return uploadConfigurationFile("import-backup", "backup", backupFile, serverDetails,
				ServiceClientUtils.createOptionString("fail-on-error", "true"));
	}

	/**
	 * Uploads a configuration file to the given service.
	 */
	public String uploadConfigurationFile(String targetService, String parameterName, File configFile,
			ServerDetails serverDetails, String options) throws ServiceCallException {
		HttpEntity multiPartEntity = ServiceClientUtils.createMultiPartEntityForFiles(parameterName,
				Collections.singletonList(configFile));
		// No project is given, so the upload goes to a server-wide service URL.
		return postMultiPartEntity(targetService, multiPartEntity, serverDetails, null, options);
	}

	/**
	 * Posts the given multipart entity to the specified service (no additional
	 * options/parameters).
	 */
	public String postMultiPartEntity(String targetService, HttpEntity entity, ServerDetails serverDetails)
			throws ServiceCallException {
		// No project and no options are used here.
		return postMultiPartEntity(targetService, entity, serverDetails, null, "");
	}

	/**
	 * Posts the given multipart entity to the specified service.
	 */
	public String postMultiPartEntity(String targetService, HttpEntity entity, ServerDetails serverDetails,
			String project, String options) throws ServiceCallException {
		// The options string is appended to the URL unchanged. It must therefore be empty or
		// already formatted as a query string, as createOptionString produces it.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, project, targetService) + options;

		// A fresh HTTP client is opened for every request and closed when the block ends. An
		// IOException here is reported as a problem closing the client.
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			HttpPost post = new HttpPost(url);
			post.setEntity(entity);
			return ServiceClientUtils.executeRequest(httpClient, post, String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/** Updates the value of the option for the given name for the server. */
	public String putServerOption(String optionName, IOption optionValue, ServerDetails serverDetails)
			throws ServiceCallException {
		String url = ServiceClientUtils.getServiceUrl(serverDetails, null, "options");
		// The option name is put into the query as it is given, after the fixed "server" segment.
		url += "server?name=" + optionName;

		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPut(url, optionValue),
					String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Saves an external credential on the server.
	 *
	 * @param credentialsName
	 *            Unique name of the credentials.
	 * @param externalCredentials
	 *            External credentials object to save.
	 */
	public String createExternalCredentials(String credentialsName, Object externalCredentials,
			ServerDetails serverDetails)
					throws ServiceCallException {
		// The credentials name becomes part of the service path, so it also becomes a path segment
		// of the URL.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, null,
				"external-credentials/" + credentialsName);

		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient,
					ServiceClientUtils.createPut(url, externalCredentials), String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/** Execute a command on the scheduler. */
	public String schedulerCommand(ESchedulerCommand command, ServerDetails serverDetails) throws ServiceCallException {
		// The enum constant name is used as the last path segment. Renaming an ESchedulerCommand
		// constant changes the URL that is called.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, null, "scheduler/") + command.name();
		HttpPost post = new HttpPost(url);

		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, post, String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/** Sets the scheduling mode of the scheduler. */
	public String setSchedulerMode(ProjectSchedulingFilter.ESchedulingMode mode, ServerDetails serverDetails)
			throws ServiceCallException {
		// The enum constant name of the mode is used as the path segment, as with the scheduler
		// command. The request is a PUT with no body.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, null, "scheduler-pause/") + mode.name();
		HttpPut put = new HttpPut(url);

		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, put, String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Retrieves the churn of the elements at the given uniform path between
	 * the two given timestamps.
	 */
	public List<TokenElementChurnInfo> getTokenElementChurn(String uniformPath, String projectName,
			ServerDetails serverDetails, long from, long to) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// Both bounds are sent as decimal epoch values. This method does not check their order.
		options.add("t1", Long.toString(from));
		options.add("t2", Long.toString(to));
		return ServiceClientUtils.uniformPathGetCall("element-churn", List.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Opens a new session for the given external analysis.
	 *
	 * @param commitDescriptor
	 *            Commit for which this imported data should be stored.
	 * @param message
	 *            Commit message associated with the analysed state.
	 * @param partition
	 *            Partition that will contain the imported external data.
	 * @return id of the session that was opened.
	 */
	public String openExternalAnalysisSession(CommitDescriptor commitDescriptor, String message, String partition,
			String projectName, ServerDetails serverDetails) throws ServiceCallException {
		return openExternalAnalysisSession(commitDescriptor, message, partition, projectName, serverDetails, false,
				false);
	}

	/**
	 * Opens a new session for the given external analysis.
	 *
	 * @param commitDescriptor
	 *            Commit for which this imported data should be stored.
	 * @param message
	 *            Commit message associated with the analysed state.
	 * @param partition
	 *            Partition that will contain the imported external data.
	 * @return id of the session that was opened.
	 */
	public String openExternalAnalysisSession(CommitDescriptor commitDescriptor, String message, String partition,
			String projectName, ServerDetails serverDetails, boolean adjustTimestamp, boolean moveToLastCommit)
					throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		options.add("t", commitDescriptor.toServiceCallFormat());
		options.add("message", message);
		options.add("partition", partition);
		options.add("adjusttimestamp", Boolean.toString(adjustTimestamp));
		options.add("movetolastcommit", Boolean.toString(moveToLastCommit));

		// The session is opened with a GET. The id it returns is needed by
		// uploadExternalAnalysisResults and commitExternalAnalysisSession, which expect to be
		// called in that order: open, upload, commit.
		String sessionId = ServiceClientUtils.uniformPathGetCall(EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID, String.class, "",
				projectName, serverDetails, options);

		// A null id becomes an exception, so a successful return always gives callers a non-null
		// session id.
		if (sessionId == null) {
			throw new ServiceCallException("No session ID returned from the server!");
		}

		return sessionId;
	}

	/**
	 * Uploads external analysis data to the server.
	 *
	 * @param sessionId
	 *            id of the session.
	 */
	public String uploadExternalAnalysisResults(String sessionId, ExternalAnalysisImportInfos importInfos,
			String projectName, ServerDetails serverDetails) throws ServiceCallException {
		String url = ServiceClientUtils.getServiceUrl(serverDetails, projectName,
				EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID);
		// The session id becomes the last segment of the URL. Data is added with a PUT to the same
		// address that the commit later POSTs to.
		url += sessionId;

		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient,
					ServiceClientUtils.createPut(url, importInfos), String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Commits all data uploaded to the server in the given session.
	 *
	 * @param sessionId
	 *            id of the session.
	 */
	public String commitExternalAnalysisSession(String sessionId, String projectName, ServerDetails serverDetails)
			throws ServiceCallException {
		String url = ServiceClientUtils.getServiceUrl(serverDetails, projectName,
				EXTERNAL_ANALYSIS_IMPORT_SERVICE_ID);
		// The commit is a POST with an empty body to the session URL. It has to come after all
		// uploads for the session.
		url += sessionId;

		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			return ServiceClientUtils.executeRequest(httpClient, ServiceClientUtils.createPost(url, ""),
					String.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Triggers the server to add default analysis profiles to the system.
	 */
	public void createDefaultAnalysisProfiles(ServerDetails serverDetails)
			throws ServiceCallException {
		// The call is made only for its effect on the server; the returned string is discarded.
		ServiceClientUtils.uniformPathGetCall("create-default-analysis-profiles", String.class, "", null, serverDetails);
	}

	/**
	 * Retrieves information about the given user group.
	 */
	public UserGroup getUserGroup(String groupName, ServerDetails serverDetails)
			throws ServiceCallException {
		// The group name is used as the uniform path segment.
		return ServiceClientUtils.uniformPathGetCall("user-groups", UserGroup.class, groupName, null, serverDetails);
	}

	/**
	 * Takes a list of {@link ShortWorkerLog} entries and resolves the detailed
	 * log message.
	 *
	 * @param shortLogEntries
	 *            the short log entries
	 * @param serverDetails
	 *            the destination server details.
	 * @param projectName
	 *            optional project name.
	 */
	public List<String> getWorkerLogEntryDetails(List<ShortWorkerLog> shortLogEntries,
			ServerDetails serverDetails, String projectName) {
		// This sends one server request per entry, so the number of round trips grows with the
		// length of the list.
		return CollectionUtils.map(shortLogEntries,
				shortLogEntry -> getWorkerLogDetailMessage(shortLogEntry, serverDetails, projectName));
	}

	/**
	 * Takes a list of {@link ShortServiceLog} entries and resolves the detailed
	 * log message.
	 *
	 * @param shortLogEntries
	 *            the short log entries
	 * @param serverDetails
	 *            the destination server details.
	 * @param projectName
	 *            optional project name.
	 */
	public List<String> getServiceLogEntryDetails(List<ShortServiceLog> shortLogEntries,
			ServerDetails serverDetails, String projectName) {
		return CollectionUtils.map(shortLogEntries,
				shortLogEntry -> getServiceLogDetailMessage(shortLogEntry, serverDetails, projectName));
	}

	/**
	 * Takes a {@link ShortWorkerLog} entry and resolves the detailed log
	 * message.
	 */
	public String getWorkerLogDetailMessage(ShortWorkerLog shortLogEntry, ServerDetails serverDetails,
			String projectName) {
		// "worker" selects the worker log segment in the detail URL.
		return getDetailLogMessage("worker", shortLogEntry, serverDetails, projectName);
	}

	/**
	 * Takes a {@link ShortServiceLog} entry and resolves the detailed log
	 * message.
	 */
	public String getServiceLogDetailMessage(ShortServiceLog shortLogEntry, ServerDetails serverDetails,
			String projectName) {
		// "service" selects the service log segment in the detail URL.
		return getDetailLogMessage("service", shortLogEntry, serverDetails, projectName);
	}

	private static String getDetailLogMessage(String detailedLogServiceName, ShortLogEntryBase shortLogEntry,
			ServerDetails serverDetails, String projectName) {
		try {
			// The path built here is
			// api[/projects/<project>]/logs/<worker|service>/details/<timestamp>. An empty project
			// name leaves out the project segment and reads the global log.
			WebTarget webTarget = getWebTarget(serverDetails).path("api");
			if (!StringUtils.isEmpty(projectName)) {
				webTarget = webTarget.path("projects").path(projectName);
			}
			// The timestamp becomes its decimal string form and identifies the detailed entry on
			// the server. For example, 1500000000000 becomes the segment "1500000000000".
			DetailedLogEntryBase detailedLogEntry = webTarget.path("logs").path(detailedLogServiceName).path("details")
					.path(shortLogEntry.getTimestamp() + "").request().get()
					.readEntity(DetailedLogEntryBase.class);
			String errorMessage = detailedLogEntry.getFormattedLogEntry();
			// An empty formatted message is replaced by a placeholder, so callers never get a
			// blank string for an entry that the server did return.
			if (!StringUtils.isEmpty(errorMessage)) {
				return errorMessage;
			}
			return "(Server returned empty worker log error message.)";
		} catch (ServiceCallException e) {
			return "(Error retrieving worker log message for timestamp " + shortLogEntry.getTimestamp() + ": '"
					+ e.getMessage() + "')";
		}
	}

	/**
	 * Retrieves the list of analysis progress descriptors.
	 */
	public List<AnalysisProgressDescriptor> getAnalysisProgress(String projectName,
			ServerDetails serverDetails) throws ServiceCallException {
		// This call has no uniform path; only the project selects the data.
		return ServiceClientUtils.simpleGetCall("analysis-progress", List.class, projectName, serverDetails);
	}

	/**
	 * Retrieve the most recent commit in the given branch.
	 */
	public RepositoryLogEntry getLatestRepositoryLogEntryOnBranch(String projectName, ServerDetails serverDetails,
			String branch) throws ServiceCallException {

		// This call selects the branch through the "branches" option, while
		// getRepositoryLogEntries selects it through a "t" commit descriptor.
		List<RepositoryLogEntry> entries = ServiceClientUtils.uniformPathGetCall("repository-log-range", List.class, "",
				projectName, serverDetails, ListMap.of("numberOfEntries", "1", "branches", branch));

		// Both a null and an empty result are treated as failure. The request asks for a single
		// entry, so the first element is the latest commit on the branch.
		if (entries == null || entries.isEmpty()) {
			throw new ServiceCallException("Unable to get latest commit for branch " + branch);
		}

		return entries.get(0);
	}

	/**
	 * Uploads reports to the external report service of the given project.
	 * 
	 * @param project
	 *            The project:
	 * @param reportFormat
	 *            The format of the report(s).
	 * @param commitDescriptor
	 *            The commit descriptor to upload to.
	 * @param commitMessage
	 *            The associated commit message.
	 * @param partition
	 *            The target partition.
	 * @param serverDetails
	 *            The server details.
	 * @param reportFiles
	 *            The report files.
	 */
	public void uploadExternalAnalysisReports(String project, EReportFormat reportFormat,
			CommitDescriptor commitDescriptor, String commitMessage, String partition, ServerDetails serverDetails,
			File... reportFiles) throws ServiceCallException {
		uploadExternalAnalysisReports(project, reportFormat, commitDescriptor, commitMessage, partition, serverDetails,
				null, null,
				reportFiles);
	}

	/**
	 * Like other uploadExternalAnalysisReports, but accepts additional
	 * parameters.
	 * 
	 * @param project
	 *            The project:
	 * @param reportFormat
	 *            The format of the report(s).
	 * @param commitDescriptor
	 *            The commit descriptor to upload to.
	 * @param commitMessage
	 *            The associated commit message.
	 * @param partition
	 *            The target partition.
	 * @param serverDetails
	 *            The server details.
	 * @param pathPrefix
	 *            Prefix for the file locations in the report (optional).
	 * @param sessionId
	 *            the session id (optional).
	 * @param reportFiles
	 *            The report files.
	 */
	public void uploadExternalAnalysisReports(String project, EReportFormat reportFormat,
			CommitDescriptor commitDescriptor, String commitMessage, String partition, ServerDetails serverDetails,
			String pathPrefix, String sessionId, File... reportFiles)
					throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		// The enum constant name is sent as the format, so EReportFormat names have to match what
		// the server accepts.
		options.add("format", reportFormat.name());
		options.add("message", commitMessage);
		options.add("partition", partition);
		options.add("t", commitDescriptor.toServiceCallFormat());
		// Optional values are added only when they are non-null. The shorter overload passes null
		// for both, so it sends neither path-prefix nor session.
		options.addIfNotNull("path-prefix", pathPrefix);
		options.addIfNotNull("session", sessionId);

		// All report files go under the single multipart parameter "report", in the order they
		// were given.
		HttpEntity multiPartEntity = ServiceClientUtils.createMultiPartEntityForFiles("report", Arrays.asList(reportFiles));
		String response = postMultiPartEntity("external-report", multiPartEntity, serverDetails, project,
				ServiceClientUtils.createOptionString(options));

		// Any response body other than exactly "success" fails the assertion.
		CCSMAssert.isTrue(response.equals("success"), "This service should always return success");
	}

	/**
	 * Uploads non-code metric data to the webservice.
	 * 
	 * @param serverDetails
	 *            The connection details of the server.
	 * @param project
	 *            The project alias.
	 * @param commit
	 *            Commit for which this imported data should be stored.
	 * @param partition
	 *            The target partition.
	 * @param uploadMessage
	 *            The partition message.
	 * @param adjustTimestamp
	 *            Whether to adjust the timestamp to fit it into the repository.
	 * @param nonCodeMetric
	 *            The metric data to upload.
	 */
	public static void uploadNonCodeMetrics(ServerDetails serverDetails, String project, CommitDescriptor commit,
			String partition,
			String uploadMessage, boolean adjustTimestamp, Object... nonCodeMetric) throws ServiceCallException {

		ListMap<String, String> options = new ListMap<>();
		options.add("adjustTimestamp", String.valueOf(adjustTimestamp));
		options.add("message", uploadMessage);
		options.add("partition", partition);
		options.add("t", commit.toServiceCallFormat());

		// Direct round-trip, skipping external session.
		options.add("skip-session", "true");

		// Options are appended to the URL as a query string instead of being sent in the body. The
		// body holds only the JSON metric data.
		String url = ServiceClientUtils.getServiceUrl(serverDetails, project, "add-non-code-metrics")
				+ ServiceClientUtils.createOptionString(options);

		String response = ServiceClientUtils.performCall(String.class, serverDetails,
				ServiceClientUtils.createPutForJsonContent(url, nonCodeMetric));

		// Any response body other than exactly "success" fails the assertion, as for the report
		// upload.
		CCSMAssert.isTrue(response.equals("success"), "This service should always return success");
	}

	/**
	 * Get the test coverage for a given element.
	 * 
	 * @param uniformPath
	 *            the path for which to get the coverage
	 * @param projectName
	 *            the project that the the path belongs to
	 * @param serverDetails
	 *            server details
	 * @param includeMethodLevelCoverage
	 *            indicates, whether the coverage result should include
	 *            coveredMethods and method level coverage
	 */
	public LineCoverageInfo getTestCoverage(String uniformPath, String projectName, ServerDetails serverDetails,
			boolean includeMethodLevelCoverage, CommitDescriptor commit) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		if (includeMethodLevelCoverage) {
			options.add("include-method-coverage", Boolean.toString(true));
		}
		// The commit is sent with and without method-level coverage.
		options.add("t", commit.toServiceCallFormat());
		return ServiceClientUtils.uniformPathGetCall("test-coverage", LineCoverageInfo.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Get the test coverage for a given element.
	 * 
	 * @param uniformPath
	 *            the path for which to get the coverage
	 * @param projectName
	 *            the project that the the path belongs to
	 * @param serverDetails
	 *            server details
	 * @param includeMethodLevelCoverage
	 *            indicates, whether the coverage result should include
	 *            coveredMethods and method level coverage
	 */
	public LineCoverageInfo getTestCoverage(String uniformPath, String projectName, ServerDetails serverDetails,
			boolean includeMethodLevelCoverage) throws ServiceCallException {
		ListMap<String, String> options = new ListMap<>();
		if (includeMethodLevelCoverage) {
			// Only the include flag is sent. No commit is given, so the server chooses the state.
			options.add("include-method-coverage", Boolean.toString(true));
		}
		return ServiceClientUtils.uniformPathGetCall("test-coverage", LineCoverageInfo.class, uniformPath, projectName,
				serverDetails, options);
	}

	/**
	 * Get name of default branch associated with the given project.
	 */
	public String getDefaultBranchName(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		// Only the default branch name is taken from the returned branch info.
		return ServiceClientUtils.simpleGetCall("branches", BranchesInfo.class, projectName, serverDetails)
				.getDefaultBranchName();
	}

	/**
	 * Connects to the given repository and lists all branches it finds there.
	 */
	public List<String> previewRepositoryBranches(ServerDetails serverDetails,
			ProjectConfiguration projectConfiguration) throws ServiceCallException {
		// This is a global service and is not bound to a project. The project configuration is
		// sent as the POST body.
		String url = ServiceClientUtils.getGlobalServiceUrl(serverDetails, "branches-retriever", null);
		try (CloseableHttpClient httpClient = ServiceClientUtils.getHttpClient(serverDetails)) {
			// The cast is unchecked, so the element types of the returned list are not verified
			// here.
			return (List<String>) ServiceClientUtils.executeRequest(httpClient,
					ServiceClientUtils.createPost(url, projectConfiguration), List.class);
		} catch (IOException e) {
			throw new ServiceCallException("Problem closing HTTP client", e);
		}
	}

	/**
	 * Creates a web target for the server that serializes/deserializes JSON or
	 * XML objects and authenticates with the given credentials.
	 */
	public static WebTarget getWebTarget(ServerDetails serverDetails) throws ServiceCallException {
		try {
			// A new builder is created for every call, so no configuration is shared between
			// targets.
			ClientBuilder clientBuilder = ClientBuilder.newBuilder();

			SSLContext sslContext = SSLContexts.createDefault();
			// Passing null key and trust managers makes JSSE fall back to the default managers of
			// the installed providers, so the context uses the platform key and trust stores. The
			// KeyManagementException caught at the end of this method can only come from this
			// call.
			sslContext.init(null, null, new SecureRandom());
			clientBuilder.sslContext(sslContext);

			// Basic authentication is added to every request sent through this target.
			HttpAuthenticationFeature feature = HttpAuthenticationFeature.basicBuilder()
					.credentials(serverDetails.getUsername(), serverDetails.getPassword()).build();

			ClientConfig clientConfig = new ClientConfig();
			clientConfig.register(feature);
			// Both serializers are registered so that entities can be read and written as either
			// XML or JSON.
			clientConfig.register(XmlSerializer.class);
			clientConfig.register(JsonSerializer.class);
			clientBuilder.withConfig(clientConfig);

			// The same value bounds both the connect and the read phase. A call can therefore take
			// up to about twice this long before it times out; 30 seconds allows about 60 seconds
			// in total.
			int timeoutSeconds = serverDetails.getTimeoutSeconds();
			clientBuilder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS);
			clientBuilder.readTimeout(timeoutSeconds, TimeUnit.SECONDS);

			Client client = clientBuilder.build();
			// A new Client is built for every call. The target points at the server root, so
			// callers must add "api" and the service path segments themselves.
			return client.target(serverDetails.getUrl());
		} catch (KeyManagementException e) {
			throw new ServiceCallException("Error creating HTTP client: " + e.getMessage(), e);
		}
	}
}
