package com.melnevo.index.findings.calculation;

import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for the findings service.
 */
public class FindingsServiceUtils {

	/**
	 * Used only to report null entries in the tracked findings index.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates the tracked findings state at the given commit. Project storage
	 * system and root storage provider are needed to open the needed indices.
	 *
	 * Checks first if an architecture node is selected and returns then the
	 * findings for the corresponding metric.
	 */
	public static Map<String, TrackedFinding> getFindingsAtCommit(String uniformPath,
			HistoryAccessOption historyAccessOption, FindingsCalculationInfo calculationInfo) throws StorageException {
		PairList<String, List<TrackedFinding>> findings = getFindingsArchitectureAware(
				calculationInfo.getProjectStorageSystem(), historyAccessOption, uniformPath);
		Map<String, TrackedFinding> result = new HashMap<String, TrackedFinding>();
		for (List<TrackedFinding> findingList : findings.extractSecondList()) {
			for (TrackedFinding finding : findingList) {
				// Findings are keyed by ID across all paths. If an ID occurs in several files, the
				// last one put replaces the earlier ones.
				result.put(finding.getId(), finding);
			}
		}
		return result;
	}

	/**
	 * Returns all findings for the given path and underlying architecture
	 * metrics.
	 */
	private static PairList<String, List<TrackedFinding>> getFindingsForArchitecture(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, String uniformPath)
					throws StorageException {

		MetricsToArchitectureMetricsMappingIndex mappingIndex = projectStorageSystem.openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		// The leaf paths are put in a list so that lookup values can be paired with paths by
		// position.
		List<String> files = new ArrayList<String>(
				ArchitectureMetricsUtils.getLeafPaths(mappingIndex, uniformPath));

		TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption);
		return createFindingsResult(files, findingsIndex.getValues(files));
	}

	/** Returns the list of result entries. */
	private static PairList<String, List<TrackedFinding>> createFindingsResult(List<String> files,
			List<ArrayList<TrackedFinding>> findingsForFiles) {
		PairList<String, List<TrackedFinding>> findings = new PairList<>();
		// Pairing is by position, so the values must come in the same order as the paths.
		PairList.zip(files, findingsForFiles).forEach((file, findingsList) -> {
			// A null entry becomes an empty list, so callers can always iterate the result.
			if (findingsList == null) {
				LOGGER.warn("Encountered null entry in TrackedFindingsIndex for path: " + file
						+ ". Did the FindingsTracker crash previously? Using empty list.");
				findings.add(file, CollectionUtils.emptyList());
				return;
			}
			findings.add(file, findingsList);
		});
		return findings;
	}

	/**
	 * Returns a PairList containing for each path the corresponding findings
	 * as list. To do this, the given path is checked against the structure of
	 * the directory tree. If the path corresponds to an existing container
	 * path in the directory tree, it is treated as a directory prefix. A
	 * tracked findings index is then opened at the commit and prefix matching
	 * is performed on the path. If an architecture node is selected, then the
	 * findings of the underlying metric are returned
	 */
	public static PairList<String, List<TrackedFinding>> getFindingsArchitectureAware(
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption, String uniformPath)
					throws StorageException {
		// Architecture paths are resolved through the metric mapping and skip the directory prefix
		// lookup.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return getFindingsForArchitecture(projectStorageSystem, historyAccessOption, uniformPath);
		}
		// An empty path skips the container check. As a prefix it matches every entry in the
		// index.
		if (!StringUtils.isEmpty(uniformPath)) {
			ContainerIndex containerIndex = projectStorageSystem.openProjectIndex(ContainerIndex.class,
					"dir", historyAccessOption);
			if (containerIndex.getResourceType(uniformPath) == EResourceType.CONTAINER) {
				// The trailing slash limits matching to the directory's contents. For example,
				// "src/a" becomes "src/a/", which no longer matches "src/ab.java".
				uniformPath = StringUtils.ensureEndsWith(uniformPath, "/");
			}
		}
		TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption);
		PairList<String, ArrayList<TrackedFinding>> entriesStartingWith = findingsIndex
				.getEntriesStartingWith(uniformPath);
		return createFindingsResult(entriesStartingWith.extractFirstList(), entriesStartingWith.extractSecondList());
	}
}
