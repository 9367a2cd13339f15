/*
 * Counts, for each file path under a prefix of the metric directory index, how many distinct
 * issues from the given id list have commits that touched that file. The constructor stores the id
 * list and the two repository indexes next to the base treemap settings. calculateValues maps
 * issues to commits, commits to log file entries and entries to paths, then turns the collected
 * issue sets into counts.
 */
package com.melnevo.service.issues;

import com.melnevo.service.metrics.treemap.builder.NumericValueTreeMapBuilderBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.logging.ILogger;

/** A tree map builder that calculates the number of issues modifying each file. */
public class IssueTreemapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

	/** The ids of the issues of interest */
	private List<String> issueIds;

	/** The index containing the issue id / commit mapping */
	private RepositoryCommitIssueMappingIndex commitMappingIndex;

	/** The index containing the log file */
	private RepositoryLogFileIndex logFileIndex;

	/** Constructor */
	public IssueTreemapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
			int areaMetricIndex, Object colorMetricDefault,
			Color baseColor, ILogger logger, List<String> issueIds, RepositoryCommitIssueMappingIndex commitMappingIndex,
			RepositoryLogFileIndex logFileIndex) {
		super(includePattern, excludePattern, metricDirectoryIndex, metricDirectorySchema, areaMetricIndex,
				colorMetricDefault, baseColor, logger);
		this.issueIds = issueIds;
		this.commitMappingIndex = commitMappingIndex;
		this.logFileIndex = logFileIndex;
	}

	@Override
	protected Map<String, Integer> calculateValues(String pathPrefix) throws StorageException {
		// A set gives fast membership tests in the loop below, and it also fixes the result keys:
		// every path under the prefix gets a value, even a zero.
		Set<String> uniformPaths = new HashSet<>(metricDirectoryIndex.getKeysStartingWith(pathPrefix));
		// All issues are looked up in a single batched call instead of one call per issue.
		SetMap<String, CommitDescriptor> commitsByIssue = commitMappingIndex.getCommitsForIssues(issueIds);
		List<CommitDescriptor> allCommits = new ArrayList<>(commitsByIssue.getValues());
		List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommits(allCommits);
		// Commits and entries are paired by position, so the entries must come back in the same
		// order as allCommits.
		Map<CommitDescriptor, RepositoryLogFileEntry> logFileEntriesByCommit = CollectionUtils.zipAsMap(allCommits,
				logFileEntries);

		SetMap<String, String> issuesByPath = new SetMap<>();
		for (String issueId : issueIds) {
			Set<CommitDescriptor> commits = commitsByIssue.getCollection(issueId);
			// An issue with no mapped commits adds nothing to any path.
			if (commits == null) {
				continue;
			}
			for (CommitDescriptor commit : commits) {
				RepositoryLogFileEntry logFileEntry = logFileEntriesByCommit.get(commit);
				String uniformPath = logFileEntry.getUniformPath();
				// Paths outside the prefix are dropped, so files outside the requested subtree
				// never get counts.
				if (uniformPaths.contains(uniformPath)) {
					// Paths keep a set of issue ids, so an issue counts once per file: issue A
					// with two commits on p plus issue B with one commit gives p a count of 2.
					issuesByPath.add(uniformPath, issueId);
				}
			}
		}

		Map<String, Integer> values = new HashMap<>();
		for (String uniformPath : uniformPaths) {
			// Files that no selected issue touched get 0 instead of being left out.
			values.put(uniformPath, issuesByPath.getCollectionOrEmpty(uniformPath).size());
		}
		return values;
	}

}
