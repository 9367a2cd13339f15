/*
 * Loads tracked findings for a path from project indexes, where the path may be an ordinary file
 * or directory prefix or an architecture artifact. getFindingsArchitectureAware picks the route.
 * Architecture paths are expanded to leaf file paths through the mapping index, and each file's
 * findings are looked up. Other paths use a prefix lookup in TrackedFindingsIndex. Both routes end
 * in createFindingsResult, which swaps null lists for empty ones and logs a warning, and
 * getFindingsAtCommit flattens the per-path lists into one map keyed by finding ID.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

public class FindingsServiceUtils {
	/**
	 * Get all {@link TrackedFinding}s indexed by their ID's in an architecture-aware way. This means that this method is able to aggregate findings
	 * for logical components and entry points if the given uniformPath denotes an architecture metric artifact.
	 * @throws StorageException - If the storage fails
	 */
	public static Map<String, TrackedFinding> getFindingsAtCommit(
			String uniformPath, HistoryAccessOption historyAccessOption, FindingsCalculationInfo calculationInfo)
			throws StorageException {
		// calculationInfo supplies both the storage system and the logger, and historyAccessOption
		// selects which state of the indexes is read.
		PairList<String, List<TrackedFinding>> findings =
				getFindingsArchitectureAware(calculationInfo.getProjectStorageSystem(), historyAccessOption, uniformPath, calculationInfo.getLogger());
		Map<String, TrackedFinding> result = new HashMap<>();
		for (List<TrackedFinding> findingList : findings.extractSecondList()) {
			for (TrackedFinding finding : findingList) {
				// put overwrites, so if the same ID appears under two paths, the finding seen last
				// wins.
				result.put(finding.getId(), finding);
			}
		}
		return result;
	}

	private static PairList<String, List<TrackedFinding>> getFindingsForArchitecture(
			SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption, String uniformPath, ILogger logger)
			throws StorageException {
		MetricsToArchitectureMetricsMappingIndex mappingIndex =
				projectStorageSystem
						.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		// The leaf paths are copied into a list so that the results of getValues can be matched
		// back to their paths by position.
		List<String> files = new ArrayList<>(ArchitectureMetricsUtils.getLeafPaths(mappingIndex, uniformPath));
		TrackedFindingsIndex findingsIndex =
				projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
		return createFindingsResult(files, findingsIndex.getValues(files), logger);
	}

	private static PairList<String, List<TrackedFinding>> createFindingsResult(List<String> files,
			List<ArrayList<TrackedFinding>> findingsForFiles, ILogger logger) {
		PairList<String, List<TrackedFinding>> findings = new PairList<>();
		// zip pairs each path with the findings entry at the same index, so the order of files and
		// findingsForFiles must agree.
		PairList.zip(files, findingsForFiles).forEach((file, findingsList) -> {
			if (findingsList == null) {
				// Should never happen but just in case, do not fail with an NPE
				logger.warn("Encountered null entry in TrackedFindingsIndex for path: " + file
						+ ". Did the FindingsTracker crash previously? Using empty list.");
				// Substituting an empty list lets callers iterate every entry without checking for
				// null.
				findings.add(file, CollectionUtils.emptyList());
				return;
			}
			findings.add(file, findingsList);
		});
		return findings;
	}

	public static PairList<String, List<TrackedFinding>>  getFindingsArchitectureAware(
			SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption, String uniformPath, ILogger logger)
			throws StorageException {
		// The architecture check runs first, so architecture paths never reach the container
		// lookup or the prefix search below.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return getFindingsForArchitecture(projectStorageSystem, historyAccessOption, uniformPath, logger);
		}

		// An empty path skips the container lookup and is passed on unchanged as the prefix.
		if (!StringUtils.isEmpty(uniformPath)) {
			ContainerIndex containerIndex = projectStorageSystem
					.openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);

			// ensure that prefix ends with "/" to avoid matching the files in *same* directory as the current selection
			if (containerIndex.getResourceType(uniformPath) == EResourceType.CONTAINER) {
				// For example, if "src/app" is a directory it becomes "src/app/", so a sibling
				// file such as "src/app.java" no longer matches the prefix.
				uniformPath = StringUtils.ensureEndsWith(uniformPath, "/");
			}
		}

		TrackedFindingsIndex findingsIndex =
				projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
		// Each entry pairs a stored path that starts with the prefix with that path's list of
		// findings.
		PairList<String, ArrayList<TrackedFinding>> entriesStartingWith = findingsIndex.getEntriesStartingWith(uniformPath);
		return createFindingsResult(entriesStartingWith.extractFirstList(), entriesStartingWith.extractSecondList(), logger);
	}
}
