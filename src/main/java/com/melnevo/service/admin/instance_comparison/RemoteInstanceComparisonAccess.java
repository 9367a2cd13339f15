/*
 * Fetches comparison data from a remote instance through ServiceClient, using the URL, username
 * and API token from the credentials. Metrics and findings are read at a CommitDescriptor on the
 * project's default branch. Branch names are cached per project for the lifetime of this object,
 * so each project needs one lookup. The activity summary instead passes the timestamp as an
 * end-timestamp query option.
 */
package com.melnevo.service.admin.instance_comparison;

import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.service.repository.RepositoryActivitySummary;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.lib.commons.collections.ListMap;

/** {@link IInstanceComparisonAccess} for remote instances */
public class RemoteInstanceComparisonAccess implements IInstanceComparisonAccess {

	/**
	 * One client serves every call made by this access object.
	 */
	private final ServiceClient client = new ServiceClient();
	private final ServerDetails serverDetails;
	private final Map<String, String> defaultBranchNamesByProject = new HashMap<>();

	/** Constructor */
	public RemoteInstanceComparisonAccess(InstanceCredentials credentials) {
		serverDetails = new ServerDetails(credentials.getMelnevoUrl(), credentials.getUsername(),
				credentials.getApiToken());
	}

	/** Test connection to instance with credentials */
	public void testConnection() throws ServiceCallException {
		// Any failure of this call raises ServiceCallException, which createAccess turns into a
		// bad request naming the instance.
		client.getServiceAPIInfo(serverDetails);
	}

	@Override
	public List<String> getProjects() throws ServiceCallException {
		// The returned array is wrapped in a fixed-size list.
		return Arrays.asList(client.getProjectList(serverDetails));
	}

	@Override
	public RepositoryActivitySummary getActivitySummary(String project, Long endTimestamp) throws ServiceCallException {
		// The end-timestamp option is added only when a timestamp is given; otherwise the option
		// map stays empty.
		return ServiceClientUtils.uniformPathGetCall("repository-summary", RepositoryActivitySummary.class, "",
				project, serverDetails, getEndTimestampOption(endTimestamp));
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(String project, Long timestamp) throws ServiceCallException {
		return client.getMetricsSchema(project, serverDetails, getCommitDescriptorDefaultBranch(project, timestamp));
	}

	@Override
	public MetricDirectoryEntry getRootMetricValues(String project, Long timestamp) throws ServiceCallException {
		return client.getResourceMetrics("", project, serverDetails,
				getCommitDescriptorDefaultBranch(project, timestamp));
	}

	@Override
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String project, Long timestamp)
			throws ServiceCallException {
		return client.getFindingsSummary("", project, serverDetails,
				getCommitDescriptorDefaultBranch(project, timestamp));
	}

	private CommitDescriptor getCommitDescriptorDefaultBranch(String project, Long timestamp)
			throws ServiceCallException {
		// containsKey rather than a null check means that even a null branch name is fetched once
		// and then reused.
		if (!defaultBranchNamesByProject.containsKey(project)) {
			defaultBranchNamesByProject.put(project, client.getDefaultBranchName(project, serverDetails));
		}
		String defaultBranchName = defaultBranchNamesByProject.get(project);
		// A null timestamp becomes Long.MAX_VALUE, the largest possible timestamp, so no commit is
		// left out on time grounds.
		return new CommitDescriptor(defaultBranchName, Optional.ofNullable(timestamp).orElse(Long.MAX_VALUE));
	}

	private ListMap<String, String> getEndTimestampOption(Long endTimestamp) {
		ListMap<String, String> options = new ListMap<>();
		if (endTimestamp != null) {
			// For example, 12345 becomes the option end-timestamp=12345.
			options.add("end-timestamp", "" + endTimestamp);
		}
		return options;
	}

}
