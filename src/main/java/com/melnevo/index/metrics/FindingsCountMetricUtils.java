package com.melnevo.index.metrics;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.analyses.EMetricCategory;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class FindingsCountMetricUtils {

	/**
	 *  Compute a {@link SetMap} from {@link UniformPath} to {@link Set}<{@link TrackedFinding}>.
	 *
	 * @param trackedFindingsIndex	Used to get the tracked findings for the provided paths.
	 * @param affectedPaths			The paths for which tracked findings are looked up.
	 */
	public static SetMap<UniformPath, TrackedFinding> createPathToFindingsMap(TrackedFindingsIndex trackedFindingsIndex, List<UniformPath> affectedPaths) throws StorageException {
		
		// An identity-based set keeps findings that are equal but distinct objects as separate
		// entries.
		final SetMap<UniformPath, TrackedFinding> uniformPathToTrackedFindings =
				new SetMap<>(IdentityHashSet::new);

		// The returned list is ordered like the passed paths,
		// thus values[i] corresponds to affectedPaths[i].
		final List<ArrayList<TrackedFinding>> trackedFindings =
				trackedFindingsIndex.getValuesForUniformPaths(affectedPaths);
		
		for (int i = 0; i < affectedPaths.size(); i++) {
			// A path with no tracked findings yields a null entry; such paths get no key in the
			// map at all.
			if (trackedFindings.get(i) != null) {
				uniformPathToTrackedFindings.addAll(affectedPaths.get(i), trackedFindings.get(i));
			}
		}
		return uniformPathToTrackedFindings;
	}

	/**
	 * Update/write findings metrics to the metrics index.
	 *
	 * @param metricsIndex				The metrics index to write to.
	 * @param blacklistIndex			To get the ignored (blacklisted) findings of the current commit that should not contribute to updating the findings count metrics. 
	 * @param deletedKeys				Uniform paths that have been deleted during the current commit. 
	 * @param findingsToPersistForUniformPath	A map of uniform path to findings to persist during the current commit.
	 */
	public static void persistMetrics(MetricsIndex metricsIndex, FindingBlacklistIndex blacklistIndex,
			Set<UniformPath> deletedKeys,
			SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath)
			throws StorageException {
		// Remove all deleted keys from the metrics.
		metricsIndex.removeEntriesForUniformPaths(deletedKeys, EMetricCategory.ALL_IDS);

		// Perform the actual work.
		Map<EMetricCategory, PairList<UniformPath, Double>> findingsCounts = new HashMap<>();
		Map<EMetricCategory, PairList<UniformPath, CounterSet<String>>> findingsSummaries = new HashMap<>();
		// This map is refilled for every path inside collectFindingsData and only serves as
		// scratch storage between the two category loops.
		Map<EMetricCategory, List<TrackedFinding>> trackedFindings = new HashMap<>();
		for (EMetricCategory metricsCategory : EMetricCategory.values()) {
			findingsCounts.put(metricsCategory, new PairList<>());
			findingsSummaries.put(metricsCategory, new PairList<>());
		}
		// Every category receives exactly one entry for every path that is not deleted, even when
		// its count is 0, so earlier values are overwritten.
		collectFindingsData(deletedKeys, findingsCounts, findingsSummaries, trackedFindings, blacklistIndex, findingsToPersistForUniformPath);

		// Finally write results to db.
		for (EMetricCategory metricsCategory : EMetricCategory.values()) {
			metricsIndex.setValuesForUniformPaths(findingsCounts.get(metricsCategory),
					metricsCategory.getFindingsCountId());
			metricsIndex.setValuesForUniformPaths(findingsSummaries.get(metricsCategory),
					metricsCategory.getFindingsSummaryId());
		}

	}

	private static void collectFindingsData(Set<UniformPath> deletedKeys,
			Map<EMetricCategory, PairList<UniformPath, Double>> findingsCounts,
			Map<EMetricCategory, PairList<UniformPath, CounterSet<String>>> findingsSummaries,
			Map<EMetricCategory, List<TrackedFinding>> trackedFindings, FindingBlacklistIndex blacklistIndex,
			SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath) throws StorageException {


		// All blacklist keys are loaded once, and each key is a finding ID that is compared
		// against finding.getId().
		Set<String> blacklistedFindingIds = new HashSet<>(blacklistIndex.getAllKeys());

		for (UniformPath key : findingsToPersistForUniformPath.getKeys()) {

			if (deletedKeys.contains(key)) {
				// Skip deleted keys (we removed them already as a precondition to any writing).
				continue;
			}
			
			List<TrackedFinding> allFindings = findingsToPersistForUniformPath.getCollection(key)
					.stream()
					.filter(finding -> !blacklistedFindingIds.contains(finding.getId()))
					.collect(Collectors.toList());

			for (EMetricCategory metricsCategory : EMetricCategory.values()) {
				trackedFindings.put(metricsCategory, getFindingsForMetricsCategory(metricsCategory, allFindings));
			}

			for (EMetricCategory metricsCategory : EMetricCategory.values()) {
				List<TrackedFinding> findings = trackedFindings.get(metricsCategory);
				findingsCounts.get(metricsCategory).add(key, (double) findings.size());
				findingsSummaries.get(metricsCategory).add(key, createFindingsSummary(findings));
			}
		}
	}

	/**
	 * @param metricsCategory EMetricCategory to determine the TrafficLightColor and with that filter the findings.
	 * @param allFindings     All findings to filter {@code Red}, {@code Yellow} and/or {@code Green} from and return the result.
	 * @return List of findings of given {@code metricsCategory}
	 */
	private static List<TrackedFinding> getFindingsForMetricsCategory(EMetricCategory metricsCategory,
			List<TrackedFinding> allFindings) {
		// ALL has no single traffic light color, so it takes the unfiltered list instead of a
		// color filter.
		if (metricsCategory.equals(EMetricCategory.ALL)) {
			return allFindings;
		}

		return getFindingsOfColor(allFindings, metricsCategory.getTrafficLightColor());
	}

	/**
	 * @param findings         List of findings
	 * @param trafficLightColor The traffic light color to filter for
	 * @return List of filtered findings containing the given {@code trafficLightColor}
	 */
	private static List<TrackedFinding> getFindingsOfColor(List<TrackedFinding> findings,
			ETrafficLightColor trafficLightColor) {
		return CollectionUtils.filter(findings, (finding -> finding.getAssessment() == trafficLightColor));
	}

	/**
	 * @param findings The findings to summarize
	 * @return number of findings for each findings category name
	 */
	private static CounterSet<String> createFindingsSummary(List<TrackedFinding> findings) {
		CounterSet<String> summary = new CounterSet<>();
		findings.forEach(finding -> summary.inc(finding.getCategoryName()));
		return summary;
	}
}
