/*
 * Counts tracked findings per uniform path and hands these counts to the base builder as the
 * numeric value for each node. The color range also comes from these counts instead of from a
 * stored metric. The counts live in an instance map that calculateValues fills and
 * determineValueRangeFromMetric reads, so calculateValues has to run first.
 */
package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Tree map builder that returns the number of findings per uniform path.
 */
public class FindingsTreeMapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

	private final List<TrackedFinding> findings;

	/**
	 * Maps each uniform path to the number of findings located there.
	 */
	private final Map<String, Integer> pathsWithFindingCount = new HashMap<>();

	public FindingsTreeMapBuilder(List<TrackedFinding> findings,
			MetricDirectoryIndex metricDirectoryIndex, int areaMetricIndex, Color baseColor, ILogger logger) {
		super(null, null, metricDirectoryIndex, null, areaMetricIndex, null, baseColor, -1.0, -1.0, logger);
		this.findings = findings;
	}

	@Override
	protected Map<String, Integer> calculateValues(String pathPrefix) {
		for (TrackedFinding finding : findings) {
			String uniformPath = finding.getLocation().getUniformPath();
			// The check looks at the queried prefix, not at the finding. The part of pathPrefix
			// left after stripping the remainder returned by removeArchitecturePathPrefix is put
			// in front of each finding path, so the keys line up with the entries under that
			// architecture path.
			if (ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix)) {
				uniformPath = StringUtils.stripSuffix(pathPrefix,
						ArchitectureMetricsUtils.removeArchitecturePathPrefix(pathPrefix)) + uniformPath;
			}
			Integer pathCount = pathsWithFindingCount.get(uniformPath);
			if (pathCount == null) {
				pathCount = 0;
			}
			pathCount = pathCount + 1;
			pathsWithFindingCount.put(uniformPath, pathCount);
		}

		return pathsWithFindingCount;
	}

	@Override
	protected Pair<Double, Double> determineValueRangeFromMetric(int metricIndex,
			List<MetricDirectoryEntry> entries) {
		// With no findings at all, the range collapses to (0, 0).
		if (pathsWithFindingCount.isEmpty()) {
			return Pair.createPair(0.0, 0.0);
		}
		Double min = null;
		Double max = null;
		for (MetricDirectoryEntry entry : entries) {
			// Entries without findings count as 0, and inner entries are included as well. For
			// example, entries with 2, 5 and no findings give the range (0, 5).
			Integer findingCount = pathsWithFindingCount.getOrDefault(entry.getUniformPath(), 0);
			if (min == null || findingCount < min) {
				min = findingCount.doubleValue();
			}

			if (max == null || findingCount > max) {
				max = findingCount.doubleValue();
			}
		}
		return Pair.createPair(min, max);
	}

}
