/*
 * Serves comparison data for the local instance by reading each project's storage directly. Every
 * getter opens a new SchemaAwareStorageSystem for the project and then the index it needs. A null
 * timestamp reads the head state, and any other value reads that point in history. Metric values
 * and findings are read on the project's default branch, looked up from the commit descriptor
 * index on each call, while the metric schema is read unbranched.
 */
package com.melnevo.service.admin.instance_comparison;

import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.repository.RepositoryActivitySummary;
import org.solmerio.engine.service.repository.RepositorySummaryService;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/** {@link IInstanceComparisonAccess} for the local instance */
public class LocalInstanceComparisonAccess implements IInstanceComparisonAccess {

	private final List<String> projects = new ArrayList<>();
	private final ISolmeRioServiceInfo serviceInfo;
	private final ILogger logger;
	private final IStorageSystemProvider rootStorageSystemProvider;

	/** Constructor */
	public LocalInstanceComparisonAccess(List<String> projects, ISolmeRioServiceInfo serviceInfo, ILogger logger) {
		// The project ids are copied, so later changes to the caller's list do not change this
		// access.
		this.projects.addAll(projects);
		this.serviceInfo = serviceInfo;
		this.logger = logger;
		// The root provider is fetched once here and used each time a project storage system is
		// opened.
		rootStorageSystemProvider = serviceInfo.getRootStorageSystemProvider();
	}

	@Override
	public List<String> getProjects() {
		// Callers get a read-only view of the copied list.
		return CollectionUtils.asUnmodifiable(projects);
	}

	@Override
	public RepositoryActivitySummary getActivitySummary(String project, Long endTimestamp) throws StorageException {
		// Unlike the other getters, no history option is built here; the end timestamp is handed
		// to buildFullSummary, which applies it to the repository log.
		return RepositorySummaryService.buildFullSummary(getProjectStorageSystem(project)
				.openProjectIndex(RepositoryLogIndex.class, null), endTimestamp);
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(String project, Long timestamp) throws StorageException {
		// The schema is read unbranched, while the values in getRootMetricValues are read on the
		// default branch at the same timestamp.
		return getProjectStorageSystem(project)
				.openProjectIndex(MetricSchemaIndex.class, "metric-schema", getHistoryAccessOptionUnbranched(timestamp))
				.getPublicSchema();
	}

	@Override
	public MetricDirectoryEntry getRootMetricValues(String project, Long timestamp) throws StorageException {
		return getProjectStorageSystem(project)
				.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
						getHistoryAccessOptionDefaultBranch(project, timestamp))
				.getValue("");
	}

	@Override
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String project, Long timestamp)
			throws StorageException {
		// Findings come grouped by path and are merged into one flat list, so the summary counts
		// findings across the whole project.
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils.getFindingsArchitectureAware(
				getProjectStorageSystem(project), getHistoryAccessOptionDefaultBranch(project, timestamp), "", logger);
		List<TrackedFinding> findings = new ArrayList<>();
		findingsByPath.forEach(((path, findingsForPath) -> findings.addAll(findingsForPath)));

		return FindingsSummaryCalculator.createFindingsSummary(findings, false, serviceInfo);
	}

	private HistoryAccessOption getHistoryAccessOptionDefaultBranch(String project, Long timestamp)
			throws StorageException {
		// The commit descriptor index is opened again on every call; the branch name is not
		// cached, unlike in the remote access.
		CommitDescriptorIndex commitDescriptorIndex = getProjectStorageSystem(project)
				.openProjectIndex(CommitDescriptorIndex.class, null);
		String defaultBranchName = commitDescriptorIndex.getDefaultBranchName();

		if (timestamp == null) {
			return HistoryAccessOption.readHead(defaultBranchName);
		} else {
			return HistoryAccessOption.readTimestamp(defaultBranchName, timestamp);
		}
	}

	private HistoryAccessOption getHistoryAccessOptionUnbranched(Long timestamp) {
		if (timestamp == null) {
			return HistoryAccessOption.readHeadUnbranched();
		} else {
			return HistoryAccessOption.readTimestampUnbranched(timestamp);
		}
	}

	private SchemaAwareStorageSystem getProjectStorageSystem(String project) throws StorageException {
		// A new wrapper is created per call, so no storage system is shared between getters.
		return new SchemaAwareStorageSystem(rootStorageSystemProvider.openStorageSystem(project));
	}

}
