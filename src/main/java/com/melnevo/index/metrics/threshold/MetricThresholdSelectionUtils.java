package com.melnevo.index.metrics.threshold;

import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for selecting the metric threshold of a threshold configuration that applies to a path. */
public final class MetricThresholdSelectionUtils {

	/** Utility class. */
	private MetricThresholdSelectionUtils() {
		// not instantiated
	}

	/**
	 * Finds the threshold of the configuration (including the thresholds inherited from its base
	 * configurations) that assesses the given metric at the given path. Candidates are the
	 * thresholds of the metric whose sub path is the path or a parent of it, and the thresholds
	 * without sub path, which apply to every path. The candidate with the longest sub path is the
	 * best match; among equally good candidates the first in the configuration's order wins.
	 * Returns an empty optional if no threshold of the metric applies.
	 */
	public static Optional<MetricThresholdIdentifier> findBestMatchingThresholdInConfiguration(
			MetricThresholdConfiguration configuration, String metricName, String path)
			throws MetricThresholdConfigurationException {
		String normalizedPath = normalize(path);
		MetricThresholdIdentifier bestMatch = null;
		int bestMatchLength = -1;
		for (MetricThresholdGroup group : configuration.computeTransitiveMetricThresholdGroups()) {
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				if (!threshold.getMetricName().equals(metricName)) {
					continue;
				}
				int matchLength = getMatchLength(threshold, normalizedPath);
				if (matchLength > bestMatchLength) {
					bestMatch = new MetricThresholdIdentifier(group, threshold);
					bestMatchLength = matchLength;
				}
			}
		}
		return Optional.ofNullable(bestMatch);
	}

	/**
	 * Returns how specifically the threshold applies to the path: the length of its sub path if the
	 * sub path is the path or one of its parents, 0 for a threshold without sub path and -1 if the
	 * threshold does not apply.
	 */
	private static int getMatchLength(MetricThreshold threshold, String normalizedPath) {
		if (!threshold.isSubPathUsed()) {
			return 0;
		}
		String subPath = normalize(threshold.getSubPath());
		if (subPath.isEmpty()) {
			return 0;
		}
		if (normalizedPath.equals(subPath) || normalizedPath.startsWith(subPath + "/")) {
			return subPath.length();
		}
		return -1;
	}

	/** Removes leading and trailing slashes from the path; a null path is treated as empty. */
	private static String normalize(String path) {
		if (path == null) {
			return "";
		}
		return StringUtils.stripSuffix(StringUtils.stripPrefix(path.trim(), "/"), "/");
	}
}
