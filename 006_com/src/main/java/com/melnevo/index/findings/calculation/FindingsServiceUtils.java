package com.melnevo.index.findings.calculation;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.wia.MelnevoIssue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class FindingsServiceUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns the corresponding {@link TrackedFinding} objects as a map from their Ids to the objects. Requires that the
	 * findings exist at the given path.<br>
	 */
	public static Map<String, TrackedFinding> getFindingsAtCommit(String uniformPath,
			HistoryAccessOption historyAccessOption, FindingsCalculationInfo calculationInfo) throws StorageException {

		PairList<String, List<TrackedFinding>> findings = getFindingsArchitectureAware(
				calculationInfo.getProjectStorageSystem(), historyAccessOption, uniformPath);

		Map<String, TrackedFinding> result = new HashMap<>();
		for (List<TrackedFinding> findingList : findings.extractSecondList()) {
			for (TrackedFinding finding : findingList) {
				// Ids are unique keys here; if the same id appeared under two paths, the finding
				// from the later path would replace the earlier one.
				result.put(finding.getId(), finding);
			}
		}

		return result;
	}

	/**
	 * Takes the provided path for the Architecture Metrics document. Looks up contained artifacts considering the
	 * specified access option and returns the list of findings for every leaf path below the provided. Does not manage
	 * the storage system.
	 */
	private static PairList<String, List<TrackedFinding>> getFindingsForArchitecture(
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, String uniformPath)
			throws StorageException {
		MetricsToArchitectureMetricsMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		List<String> files = new ArrayList<>(ArchitectureMetricsUtils.getLeafPaths(mappingIndex, uniformPath));
		TrackedFindingsIndex findingsIndex = projectStorageSystem
				.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
		return createFindingsResult(files, findingsIndex.getValues(files));
	}

	private static PairList<String, List<TrackedFinding>> createFindingsResult(List<String> files,
			List<ArrayList<TrackedFinding>> findingsForFiles) {
		PairList<String, List<TrackedFinding>> findings = new PairList<>();
		// Pairs files with their findings by position, so both lists must have the same order and
		// length.
		PairList.zip(files, findingsForFiles).forEach((file, findingsList) -> {
			// The result always holds one entry per file, in file order; a missing index value
			// becomes an empty list instead of a null.
			if (findingsList == null) {
				// Normally, we expect the value to be a list. A null entry is replaced by an empty list.
				LOGGER.warn(
						"Encountered null entry in TrackedFindingsIndex for path: " + file
								+ ". Did the FindingsTracker crash previously? Using empty list."
				);
				findings.add(file, CollectionUtils.emptyList());
				return;
			}

			findings.add(file, findingsList);
		});
		return findings;
	}

	/**
	 * Requires that findings exist at the given path. Considers the provided access option. Does not manage the storage
	 * system.
	 */
	public static PairList<String, List<TrackedFinding>> getFindingsArchitectureAware(
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, String uniformPath)
			throws StorageException {
		// Architecture artifact paths are not keys in the findings index; they are resolved to
		// their leaf paths through the mapping index.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return getFindingsForArchitecture(projectStorageSystem, historyAccessOption, uniformPath);
		}
		ContainerIndex containerIndex = projectStorageSystem
				.openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);
		// Adjusts the path for containers so the prefix query below matches entries stored inside
		// them.
		uniformPath = ResourceServiceUtils.getUniformPathPrefixContainerAware(containerIndex, uniformPath);
		TrackedFindingsIndex findingsIndex = projectStorageSystem
				.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);

		// A prefix query, so a directory path returns findings of every file below it, and a file
		// path may also match sibling paths that share the prefix.
		PairList<String, ArrayList<TrackedFinding>> entriesStartingWith = findingsIndex
				.getEntriesStartingWith(uniformPath);

		return createFindingsResult(entriesStartingWith.extractFirstList(), entriesStartingWith.extractSecondList());
	}

	/**
	 * Returns the aggregated {@link FindingChurnList} for the commits of the given issue with all blacklisted findings
	 * removed. If requested, the resolved findings are removed from the aggregated changelist as well.
	 *
	 * @return an {@link FindingChurnList aggregated list} or {@link Optional#empty()} if no changelist exists.
	 */
	public static Optional<FindingChurnList> getBlacklistAwareFindingChurnForIssue(
			ProjectStorageSystem projectStorageSystem, MelnevoIssue.MelnevoIssueId issueId, String branch,
			RepositoryCommitIssueMappingIndex mappingIndex, boolean removeResolvedFindings) throws StorageException {
		List<CommitDescriptor> issueCommits = mappingIndex.getCommitsForIssue(issueId);
		// A null or empty commit list yields an empty result rather than an aggregate over no
		// lists.
		if (issueCommits == null || issueCommits.isEmpty()) {
			return Optional.empty();
		}
		FindingChurnListIndex findingChurnListIndex = projectStorageSystem
				.openProjectIndex(FindingChurnListIndex.class, null);
		List<FindingChurnList> findingChurnLists = findingChurnListIndex.getEntries(issueCommits);

		Optional<FindingChurnList> aggregated = FindingChurnList.aggregate(findingChurnLists);

		// do not run any queries if we already know that there are no findings
		if (aggregated.isEmpty()) {
			return aggregated;
		}

		FindingBlacklistIndex blacklistIndex = projectStorageSystem
				.openProjectIndex(FindingBlacklistIndex.class, HistoryAccessOption.readHead(branch));
		// Blacklist filtering always reads the branch head, not the state at the issue commits, so
		// findings blacklisted later are removed as well.
		aggregated = Optional.of(removeBlacklistedFindings(aggregated.get(), blacklistIndex));

		// Death commits and locations must be refreshed from the branch head before resolved
		// findings are removed, because the stored churn lists may carry stale death information.
		if (removeResolvedFindings) {
			updateDeathCommitsAndLocations(projectStorageSystem, branch, aggregated.get());
			aggregated.get().removeResolvedFindings();
		}
		return aggregated;
	}

	/**
	 * Returns the aggregated {@link FindingChurnList} for the commits of the given issue, or {@link Optional#empty()}
	 * if the issue has no commits or no changelist exists.
	 */
	public static Optional<FindingChurnList> getFindingChurnForIssue(MelnevoIssue.MelnevoIssueId issueId,
			FindingChurnListIndex findingChurnListIndex, RepositoryCommitIssueMappingIndex mappingIndex)
			throws StorageException {
		List<CommitDescriptor> issueCommits = mappingIndex.getCommitsForIssue(issueId);
		if (issueCommits == null || issueCommits.isEmpty()) {
			return Optional.empty();
		}
		List<FindingChurnList> findingChurnLists = findingChurnListIndex
				.getEntries(new ArrayList<>(issueCommits));

		return FindingChurnList.aggregate(findingChurnLists);
	}

	private static FindingChurnList removeBlacklistedFindings(FindingChurnList findingChurnList,
			FindingBlacklistIndex blacklistIndex) {
		try {
			// Copied into a set so that each of the many id lookups during cloning costs constant
			// time.
			HashSet<String> idsOfBlacklistedFindings = new HashSet<>(blacklistIndex.getAllKeys());

			return FindingChurnList.cloneWithRemovedFindings(findingChurnList,
					idsOfBlacklistedFindings);
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve blacklisted findings", e);
			return findingChurnList;
		}
	}

	/**
	 * The URL to the finding in the Melnevo web interface, or null if no base URL is configured.
	 */
	public static String buildFindingURL(TrackedFinding finding, IProjectId projectId,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		// Without a configured base URL no link can be built, so null is returned and the project
		// id is never resolved.
		String baseUrl = BaseUrlOption.getBaseUrl(globalStorageSystem);
		if (baseUrl != null) {
			PublicProjectId primaryPublicId = ProjectUtils.resolveToPrimaryPublicId(projectId, globalStorageSystem);
			// The primary public id is used so the link stays the same whichever alias the caller
			// passed.
			return baseUrl + "findings.html#details/" + primaryPublicId + "/?id=" + finding.getId();
		}
		return null;
	}

	/**
	 * Updates the provided {@link FindingChurnList} entries (added and changed-code findings) with the latest data
	 * stored in the {@link TrackedFindingsByIdIndex} (death commit and location).
	 */
	public static void updateDeathCommitsAndLocations(ProjectStorageSystem projectStorageSystem, String branch,
			FindingChurnList findingChurnList) throws StorageException {
		List<TrackedFinding> addedFindings = findingChurnList.getAddedFindings();
		List<TrackedFinding> findingsInChangedCode = findingChurnList.getFindingsInChangedCode();
		// Neither list has entries, so there is nothing to look up and the index is not opened.
		if (addedFindings.isEmpty() && findingsInChangedCode.isEmpty()) {
			return;
		}
		List<TrackedFinding> allFindings = CollectionUtils.unionList(addedFindings, findingsInChangedCode);

		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(branch);
		TrackedFindingsByIdIndex currentFindingsIndex = projectStorageSystem
				.openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead);
		// Each finding in the churn list is updated in place with the fresh death commit and
		// location; other properties stay as stored in the churn list.
		currentFindingsIndex.updateFindingProperties(allFindings, (finding, freshFinding) -> {
			TrackedFindingsByIdIndex.updateDeathCommitIfSet(finding, freshFinding);
			finding.setLocation(freshFinding.getLocation());
		});
	}

	/**
	 * Returns the aggregated {@link FindingChurnList} for the given commits.
	 *
	 * @return the aggregated {@link FindingChurnList} or null if no changelist exists.
	 */
	public static @Nullable FindingChurnList getFindingChurnListForCommits(List<CommitDescriptor> commits,
			FindingChurnListIndex findingChurnListIndex)
			throws StorageException {

		List<FindingChurnList> findingChurnLists = findingChurnListIndex.getEntries(commits);

		// Null, not an empty list, when no commit has a churn list; callers must check for it.
		return FindingChurnList.aggregate(findingChurnLists).orElse(null);
	}

	public static Map<String, TrackedFinding> getSpecItemFindings(String uniformPath,
			ProjectStorageSystem projectStorageSystem, long timestamp, Set<String> possibleSpecItemBranches)
			throws StorageException {
		if (uniformPath.equals("")) {
			// An empty path is widened to the spec item prefix, so it selects every spec item
			// rather than matching all entries of the index.
			uniformPath = UniformPath.EType.SPEC_ITEM.getPrefix();
		}

		Map<String, TrackedFinding> findings = new HashMap<>();

		// Branches are read in set iteration order; a finding with the same id on several branches
		// keeps whichever branch was read last.
		for (String specItemBranch : possibleSpecItemBranches) {
			TrackedFindingsIndex findingsIndex = projectStorageSystem
					.openProjectIndex(TrackedFindingsIndex.class,
							HistoryAccessOption.readTimestamp(specItemBranch, timestamp));

			List<TrackedFinding> specItemFindingsForCommit = findingsIndex.getEntriesStartingWith(uniformPath).stream()
					.map(ImmutablePair::getSecond).flatMap(Collection::stream).toList();

			specItemFindingsForCommit.forEach(x -> findings.put(x.getId(), x));
		}

		return findings;
	}

	public static Map<String, TokenElementChurnInfo> getSpecItemChurn(Set<String> possibleSpecItemBranches,
			ProjectStorageSystem projectStorageSystem, long startTimestamp, long endTimestamp) throws StorageException {
		Map<String, TokenElementChurnInfo> result = new HashMap<>();
		for (String specItemBranch : possibleSpecItemBranches) {
			// fetches all spec item paths that still exist at end commit
			ElementHistoryIndex elementHistoryIndexEnd = projectStorageSystem.openProjectIndex(
					ElementHistoryIndex.class, HistoryAccessOption.readTimestamp(specItemBranch, endTimestamp));

			PairList<String, ElementHistoryEntry> specItemEntries = elementHistoryIndexEnd.getEntriesStartingWith(
					UniformPath.EType.SPEC_ITEM.getPrefix());
			for (int i = 0; i < specItemEntries.size(); i++) {
				ElementHistoryEntry historyEntry = specItemEntries.getSecond(i);
				// Only entries whose last change is at or after the start timestamp count as
				// churn. The end index holds only paths still present at the end timestamp, so
				// items deleted within the range are not reported.
				if (historyEntry.getTimestamp() >= startTimestamp) {
					TokenElementChurnInfo churnInfo = new TokenElementChurnInfo(specItemEntries.getFirst(i),
							historyEntry.getChangeType());
					// Keyed by uniform path, so when several branches contain the same spec item,
					// the entry from the branch read last wins.
					result.put(churnInfo.getUniformPath(), churnInfo);
				}
			}
		}

		return result;
	}

}
