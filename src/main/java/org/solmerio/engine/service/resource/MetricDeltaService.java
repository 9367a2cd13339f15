package org.solmerio.engine.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Service which provides {@link MetricDeltaValue}s for a given uniform path and time range.
 */
@ASolmeRioService(id = "metric-delta", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Provides a metric delta (i.e. the changes in metric values) for a "
		+ "given uniform path and time range.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ArrayList<MetricDeltaValue>", description = "Returns a list of metric "
		+ "delta values. This list may contain null entries for metrics for which no meaningful delta can be determined")
public class MetricDeltaService extends TimeRangeResourceServiceBase {

	/** An empty assessment, used to avoid null checks. */
	private static final Assessment EMPTY_ASSESSMENT = new Assessment();

	/**
	 * {@inheritDoc}
	 *
	 * Returns the delta as an {@link ArrayList} of {@link MetricDeltaValue}, one per metric of the schema.
	 * In case of assessment, the diff is an {@link AssessmentDelta} object to reflect the movement between assessment colors.
	 * For numeric and timestamp values each entry holds the delta and the most recent metric value.
	 */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end, HistoryAccessOption historyAccessOption)
			throws StorageException, BadRequestException {
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath, end);
		// Both entries use the schema read at the end commit, so values are compared position by
		// position under one layout.
		MetricDirectoryEntry startMetrics = getMetricsAtCommit(uniformPath, start, schema);
		MetricDirectoryEntry endMetrics = getMetricsAtCommit(uniformPath, end, schema);
		return determineDelta(schema, endMetrics, startMetrics);
	}

	/** Returns the metric value at the given commit and uniform path. */
	private MetricDirectoryEntry getMetricsAtCommit(String uniformPath, CommitDescriptor commit, MetricDirectorySchema schema)
			throws StorageException, BadRequestException {
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			// Issue metric paths are computed from issue data at the commit timestamp instead of
			// read from the metric directory index.
			return IssueMetricQueryUtils.getIssueMetricEntry(uniformPath, commit.getTimestamp(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		}

		MetricDirectoryIndex endIndex = openIndex(commit, uniformPath);
		MetricDirectoryEntry endMetrics = endIndex.getValue(uniformPath);
		// A path missing at a commit yields an entry of empty values, so a newly added or deleted
		// path produces deltas against zero instead of failing.
		if (endMetrics == null) {
			endMetrics = new MetricDirectoryEntry(uniformPath, schema);
		}
		return endMetrics;
	}

	/**
	 * Compares the two given entries and lists the changes for each value in the given schema.
	 * Each entry holds the delta and, where available, the most recent metric value.
	 */
	private static ArrayList<MetricDeltaValue> determineDelta(MetricDirectorySchema schema, MetricDirectoryEntry endMetrics,
			MetricDirectoryEntry startMetrics) {
		ArrayList<MetricDeltaValue> result = new ArrayList<>();
		Object[] startValues = startMetrics.getValues();
		Object[] endValues = endMetrics.getValues();
		// Relies on both entries having the same length as the schema; one result is added per
		// position, keeping the list index equal to the schema index.
		for (int i = 0; i < startValues.length; i++) {
			Object value1 = startValues[i];
			Object value2 = endValues[i];
			switch (schema.getEntry(i).getValueType()) {
			case NUMERIC:
				processNumericDelta(value1, value2, result);
				break;
			case ASSESSMENT:
				processAssessmentDelta(value1, value2, result);
				break;
			case TIMESTAMP:
				// for timestamps the later of both values is reported as the diff
				result.add(new MetricDeltaValue(
						Math.max(getValueNullSafe((Long) value2, 0L),
								getValueNullSafe((Long) value1, 0L))
						, getValueNullSafe((Long) value2, 0L)));
				break;
			default:
				// Metric types without a delta rule still add an entry so the positions stay
				// aligned; these are the null entries the service documentation mentions.
				result.add(new MetricDeltaValue(null));
				break;
			}
		}
		return result;
	}

	/** Processes the given (Double) metrics and adds their deltas to the given result list */
	private static void processNumericDelta(Object value1, Object value2, ArrayList<MetricDeltaValue> result) {
		// Missing numeric values count as 0, e.g. start null and end 7.5 give diff 7.5 and current
		// value 7.5.
		Double diff = (getValueNullSafe((Double) value2, 0D) - getValueNullSafe((Double) value1, 0D));
		result.add(new MetricDeltaValue(diff, getValueNullSafe((Double) value2, 0D)));
	}

	/** Processes the given {@link Assessment} metrics and adds their deltas to the given result list */
	private static void processAssessmentDelta(Object value1, Object value2, ArrayList<MetricDeltaValue> result) {
		Assessment assessment1 = getValueNullSafe((Assessment) value1, EMPTY_ASSESSMENT);
		Assessment assessment2 = getValueNullSafe((Assessment) value2, EMPTY_ASSESSMENT);
		AssessmentDelta delta = new AssessmentDelta();
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			// Delta per color is end minus start frequency; a missing assessment counts as all
			// colors zero.
			delta.setDelta(color, assessment2.getColorFrequency(color) - assessment1.getColorFrequency(color));
			delta.setCurrentValue(color, assessment2.getColorFrequency(color));
		}
		result.add(new MetricDeltaValue(delta));
	}

	/**
	 * Gets the metric directory schema for the given uniform path
	 */
	private MetricDirectorySchema getMetricDirectorySchema(String uniformPath, CommitDescriptor commit) throws StorageException {
		return ResourceServiceBase.getMetricDirectorySchema(uniformPath, getProjectStorageSystem(),
				HistoryAccessOption.readTimestampUnbranched(commit.getTimestamp()));
	}

	/** Returns the value if not null or the valueIfNull otherwise */
	private static <T> T getValueNullSafe(T value, T valueIfNull) {
		if (value != null) {
			return value;
		}
		return valueIfNull;
	}

	/**
	 * Opens a metric index for the given commit and path
	 */
	private MetricDirectoryIndex openIndex(CommitDescriptor commit, String uniformPath) throws StorageException {
		// Reads the index on the commit's own branch as of its timestamp, so start and end may
		// come from different branches.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
		return ResourceServiceBase.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(), historyAccess);
	}

	/**
	 * The delta of a metric value, optionally together with the current value
	 */
	public static class MetricDeltaValue implements Serializable
	{

		private static final long serialVersionUID = 1L;

		/** Difference between the older and newer value */
		@JsonProperty("diff")
		private final Object diff;

		/** The current value */
		@JsonProperty("currentvalue")
		private final Object currentValue;

		public MetricDeltaValue(Object diff, Object currentValue) {
			this.diff = diff;
			this.currentValue = currentValue;
		}

		/**
		 * Used when no current value applies, such as assessments, whose current values live
		 * inside the AssessmentDelta.
		 */
		public MetricDeltaValue(Object diff) {
			this(diff, null);
		}

		public Object getCurrentValue() {
			return currentValue;
		}

		public Object getDiff() {
			return diff;
		}

		@Override
		public String toString() {
			return "diff: " + diff;
		}
	}

	/**
	 * A comparison object of {@link Assessment} values
	 */
	public static class AssessmentDelta implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The deltas for each {@link ETrafficLightColor}. Use {@link ETrafficLightColor#ordinal()} as index.
		 */
		@JsonProperty("deltas")
		private final int[] deltas = new int[ETrafficLightColor.values().length];

		/**
		 * The current values for each {@link ETrafficLightColor}. Use {@link ETrafficLightColor#ordinal()} as index.
		 */
		@JsonProperty("currentvalues")
		private final int[] currentValues = new int[ETrafficLightColor.values().length];

		/** Sets the delta for the given color */
		public void setDelta(ETrafficLightColor color, int delta) {
			deltas[color.ordinal()] = delta;
		}

		/** Sets the current value for the given color */
		public void setCurrentValue(ETrafficLightColor color, int currentValue) {
			currentValues[color.ordinal()] = currentValue;
		}
	}
}
