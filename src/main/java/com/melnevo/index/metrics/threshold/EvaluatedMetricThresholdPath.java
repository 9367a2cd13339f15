package com.melnevo.index.metrics.threshold;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The values of one metric threshold over a time span: the threshold configuration that applies can change over time
 * (e.g. the project default configuration with time specifications), so the threshold is evaluated once per
 * configuration that applies within the span. Each point of the path holds the evaluated threshold from its time on,
 * up to the next point; a last point marks the end of the span.
 */
public class EvaluatedMetricThresholdPath {

	/** The name of the threshold configuration. */
	@JsonProperty("thresholdConfigurationName")
	private final String thresholdConfigurationName;

	/** The name of the group of the threshold. */
	@JsonProperty("groupName")
	private final String groupName;

	/** The display name of the threshold. */
	@JsonProperty("thresholdDisplayName")
	private final String thresholdDisplayName;

	/** The threshold at the time-travel date, or <code>null</code> if the configuration then has none. */
	@JsonProperty("currentThreshold")
	private final @Nullable EvaluatedMetricThreshold currentThreshold;

	/** The points of the path, ordered by time. */
	@JsonProperty("path")
	private final List<PathPoint> path;

	/** Constructor. */
	private EvaluatedMetricThresholdPath(String thresholdConfigurationName, String groupName,
			String thresholdDisplayName, @Nullable EvaluatedMetricThreshold currentThreshold, List<PathPoint> path) {
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.groupName = groupName;
		this.thresholdDisplayName = thresholdDisplayName;
		this.currentThreshold = currentThreshold;
		this.path = path;
	}

	/**
	 * Evaluates the threshold with the given group and display name of the given configuration from the start to the
	 * end date: once at the start and once whenever another configuration starts to apply, plus once at the end date.
	 * The configurations are determined as of the time-travel date.
	 */
	public static EvaluatedMetricThresholdPath createWithinRange(String thresholdConfigurationName, String groupName,
			String thresholdDisplayName, Date timeTravelDate, Date startDate, Date endDate, IStorageInfo storageInfo)
			throws MetricThresholdConfigurationException, StorageException {
		DatedMetricThresholdConfigurations configurations = ProjectThresholdConfigurationUtils
				.getDatedThresholdConfigurations(storageInfo, thresholdConfigurationName, timeTravelDate);

		List<PathPoint> path = new ArrayList<>();
		Date date = startDate;
		while (date != null && !date.after(endDate)) {
			MetricThresholdConfigurationInterval interval = configurations.getConfigurationInterval(date);
			path.add(new PathPoint(date,
					interval.evaluateThresholdWithDefaultLogic(thresholdDisplayName, groupName, date).orElse(null)));
			date = interval.getEnd();
		}
		if (path.isEmpty() || path.get(path.size() - 1).timestamp < endDate.getTime()) {
			path.add(new PathPoint(endDate, evaluate(configurations, thresholdDisplayName, groupName, endDate)
					.orElse(null)));
		}

		EvaluatedMetricThreshold currentThreshold = evaluate(configurations, thresholdDisplayName, groupName,
				timeTravelDate).orElse(null);
		return new EvaluatedMetricThresholdPath(thresholdConfigurationName, groupName, thresholdDisplayName,
				currentThreshold, path);
	}

	/** Evaluates the threshold with the configuration that applies at the given date. */
	private static Optional<EvaluatedMetricThreshold> evaluate(DatedMetricThresholdConfigurations configurations,
			String thresholdDisplayName, String groupName, Date date) throws MetricThresholdConfigurationException {
		return configurations.getConfigurationInterval(date).evaluateThresholdWithDefaultLogic(thresholdDisplayName,
				groupName, date);
	}

	/** Returns the points of the path, ordered by time. */
	public List<PathPoint> getPath() {
		return Collections.unmodifiableList(path);
	}

	/** Returns the threshold at the time-travel date, or <code>null</code>. */
	public @Nullable EvaluatedMetricThreshold getCurrentThreshold() {
		return currentThreshold;
	}

	/** A point of the path: the threshold that applies from a time on. */
	public static class PathPoint {

		/** The time (ms since the epoch). */
		@JsonProperty("timestamp")
		private final long timestamp;

		/** The threshold, or <code>null</code> if the configuration that applies then has no such threshold. */
		@JsonProperty("threshold")
		private final @Nullable EvaluatedMetricThreshold threshold;

		/** Constructor. */
		private PathPoint(Date date, @Nullable EvaluatedMetricThreshold threshold) {
			this.timestamp = date.getTime();
			this.threshold = threshold;
		}

		/** Returns the time (ms since the epoch). */
		public long getTimestamp() {
			return timestamp;
		}

		/** Returns the threshold, or <code>null</code>. */
		public @Nullable EvaluatedMetricThreshold getThreshold() {
			return threshold;
		}
	}
}
