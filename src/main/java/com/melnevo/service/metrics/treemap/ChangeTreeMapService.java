/*
 * Builds a treemap of how often files changed between two commits below the requested path, and
 * lays it out for display. processQuery checks the area-metric parameter, counts changes per path
 * from the repository log file index, and opens metric directory indexes at the start and end
 * commits. It hands all of these to ChangeTreeMapBuilder. The resulting root node is then laid out
 * with MixedTreeMapAlgorithm using the requested dimension. For architecture artifact paths,
 * changes are counted under their mapped treemap paths rather than under file paths.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.service.findings.DeltaAnalysisServiceBase;
import com.melnevo.service.metrics.treemap.builder.ChangeTreeMapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * Service to display a treemap for change frequencies. Different colors depict
 * the type of change: deletions are red, edits are blue and additions are
 * green.
 */
@ASolmeRioService(id = "change-treemap", scopes = { ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service to retrieve a treemap of change frequencies. Different colors depict the type of change: Deletions are red, edits are blue and additions are green.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns the treemap data.")
@ASolmeRioServiceParameterDocs({
	@ASolmeRioServiceParameterDoc(name = "area-metric", description = "The index for the metric used to determine the area of the displayed nodes.", required = true),
	@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
	@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout.") })
public class ChangeTreeMapService extends DeltaAnalysisServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws ServiceException, StorageException {

		// Presence is enforced first, so the -1 default only guards the value read. Any value of 0
		// or more passes the check below.
		query.requireParameter("area-metric");
		int areaMetric = query.getIntParameter("area-metric", -1);
		if (areaMetric < 0) {
			throw new BadRequestException("Value " + areaMetric + " for parameter " + "area-metric"
					+ " must be positive");
		}

		// The change count receives a copy of the end commit with an incremented timestamp. The
		// metric directory index below still reads at the unmodified end commit.
		Map<String, Integer> changeCount = getChangeCount(start, end.cloneWithIncrementedTimestamp(), uniformPath);

		// Two snapshots of the metrics are opened, one at each commit, so the builder can compare
		// the tree before and after the changes.
		MetricDirectoryIndex startMetricDirectoryIndex = openMetricDirectoryIndex(uniformPath, start);
		MetricDirectoryIndex endMetricDirectoryIndex = openMetricDirectoryIndex(uniformPath, end);

		// The builder gets both snapshots, the metric schema for the path, the index of the metric
		// used for node areas, the logger and the per-path change counts.
		ChangeTreeMapBuilder changeTreeMapBuilder = new ChangeTreeMapBuilder(
				startMetricDirectoryIndex,
				endMetricDirectoryIndex,
				ResourceServiceBase.getMetricDirectorySchema(uniformPath, getProjectStorageSystem()),
				areaMetric, getLogger(), changeCount);

		TreeMapNode rootNode;
		try {
			// A builder failure is reported as an internal error, not as a bad request.
			rootNode = changeTreeMapBuilder.buildTreeMap(uniformPath);
		} catch (TreeMapBuilderException e) {
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}

		// The layout result is not captured. The same rootNode is returned afterwards, so the
		// layout works on the node tree that was passed in.
		new MixedTreeMapAlgorithm().layout(rootNode, TreeMapServiceBase.getDimension(query));
		return rootNode;
	}

	/**
	 * Open a {@link MetricDirectoryIndex} for the given commit and
	 * uniform-path.
	 */
	private MetricDirectoryIndex openMetricDirectoryIndex(String uniformPath, CommitDescriptor commit)
			throws StorageException {
		// The read is pinned to the commit's branch and timestamp, so each index reflects that
		// commit rather than the request's own history option.
		return ResourceServiceBase.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(),
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}

	/**
	 * Query the number of file changes (add, delete, rename, edit) between two
	 * commits.
	 */
	private Map<String, Integer> getChangeCount(CommitDescriptor start, CommitDescriptor end, String uniformPath)
			throws StorageException {

		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());
		// The commit list comes from the base class and is limited to start, end and the path.
		List<CommitDescriptor> commits = getRelevantCommits(start, end, uniformPath);

		// Architecture artifact paths take a separate route, because their log entries must be
		// mapped to treemap paths before counting.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return getChangeCountforArchitecturePath(end, uniformPath, logFileIndex, commits);
		}

		CounterSet<String> result = new CounterSet<String>();

		// Each matching log entry adds one to its uniform path. A file changed in three of the
		// commits ends up with a count of 3.
		for (RepositoryLogFileEntry entry : logFileIndex.getEntriesByCommitsAndPath(commits, uniformPath)) {
			result.inc(entry.getUniformPath());
		}

		return result.toMap();
	}

	/**
	 * Query the number of file changes (add, delete, rename, edit) between two
	 * commits for an architecture artifact.
	 */
	private Map<String, Integer> getChangeCountforArchitecturePath(CommitDescriptor end, String uniformPath,
			RepositoryLogFileIndex logFileIndex, List<CommitDescriptor> commits) throws StorageException {
		// The mapping is read at the end commit, so mappings that existed only at earlier commits
		// are not used.
		MetricsToArchitectureMetricsMappingIndex mappingIndex = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class,
				HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));
		// Maps each file's uniform path to the path under which it appears in the treemap.
		Map<String, String> uniformPathToPathInTreemap = ArchitectureMetricsUtils.getRecursivePathMappings(
				mappingIndex, uniformPath, getLogger());

		CounterSet<String> result = new CounterSet<String>();

		// All entries of the commits are scanned without a path filter. Only files present in the
		// mapping count, and counts for files sharing a treemap path add up: if a.java and b.java
		// both map to X and each changed once, X gets 2.
		for (RepositoryLogFileEntry entry : logFileIndex.getEntriesByCommits(commits)) {
			if (uniformPathToPathInTreemap.containsKey(entry.getUniformPath())) {
				result.inc(uniformPathToPathInTreemap.get(entry.getUniformPath()));
			}
		}

		return result.toMap();
	}

}
