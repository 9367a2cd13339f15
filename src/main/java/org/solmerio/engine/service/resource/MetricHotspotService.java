/*
 * Ranks the leaf metric entries below a path by a combined score, so the lowest-scoring elements
 * can be returned as hotspots. processQuery reads the required parameters and collects the leaf
 * entries. Unless the requested path is itself an architecture artifact, it drops architecture
 * artifact entries, then passes the rest to determineHotspots. That method scans every entry once
 * to find per-metric minima and maxima, scores each entry by summing the normalized values from
 * computeScore, keeps entries below the cutoff, and sorts and truncates them. The
 * missingMetricValueLogged flag is instance state shared by all getDoubleValue calls; once set,
 * further missing values are not logged again by this instance.
 */
package org.solmerio.engine.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for fetching metric hotspots for a resource sub-tree.
 */
@ASolmeRioService(id = "metric-hotspots/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns metric hotspots for a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricDirectoryEntry>", description = "Returns the metric hotspots for the resource provided after the slash. "
		+ "Hotspots are determined using the aggregation information of the metric. A parameter allows to control how "
		+ "many results are returned. The result is determined by ranking all elements with regards to each individual "
		+ "metric and computing an overall ranking by equally weighting each metric rank.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = MetricHotspotService.METRIC_INDEXES_PARAMETER, description = "A comma-separated list of indexes "
				+ "(in the metrics schema) denoting the metrics for which to compute the metric distribution.", required = true),
		@ASolmeRioServiceParameterDoc(name = MetricHotspotService.NUM_RESULTS_PARAMETER, description = "An integer denoting the number of hotspots to return.", required = true),
		@ASolmeRioServiceParameterDoc(name = MetricHotspotService.SCORE_CUTOFF, description = "A float denoting the score at which to perform a cutoff (i.e. files with this score or higher will no longer be displayed)", required = true) })
public class MetricHotspotService extends ResourceServiceBase {

	/**
	 * Name of the parameter for the indexes of the metrics to consider.
	 */
	public static final String METRIC_INDEXES_PARAMETER = "metric-indexes";
	// Name of the parameter giving how many hotspots to return at most.
	public static final String NUM_RESULTS_PARAMETER = "num-results";
	// Name of the parameter holding the score cutoff; only entries scoring strictly below this
	// value are kept.
	public static final String SCORE_CUTOFF = "score-cutoff";

	/** A {@link MetricDirectoryEntry} with a score. */
	public static class ScoredMetricDirectoryEntry extends MetricDirectoryEntry {

		private static final long serialVersionUID = 1;

		/**
		 * Serialized as the JSON field "score" next to the inherited entry data.
		 */
		@JsonProperty("score")
		private final Double score;

		/** Creates a {@link ScoredMetricDirectoryEntry} from a {@link MetricDirectoryEntry} and a score. */
		public ScoredMetricDirectoryEntry(MetricDirectoryEntry entry, Double score) {
			super(entry.getUniformPath(), entry.getValues());
			// Child metrics are copied type by type, so the scored entry keeps the same child
			// metrics map contents as the source entry.
			if (entry.hasChildren()) {
				for (String metricType : entry.getChildMetricsMap().keySet()) {
					this.setChildMetrics(metricType, entry.getChildMetricsMap().get(metricType));
				}
			}
			this.score = score;
		}

		public Double getScore() {
			return score;
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(MetricDirectoryEntry other) {
			// The cast requires the other entry to be a ScoredMetricDirectoryEntry; comparing with
			// a plain entry throws ClassCastException.
			int comparisonResult = getScore().compareTo(((ScoredMetricDirectoryEntry) other).getScore());
			// Equal scores are ordered by uniform path, e.g. 0.5 for "a/x" sorts before 0.5 for
			// "b/y", giving a deterministic order.
			if (comparisonResult == 0) {
				return getUniformPath().compareTo(other.getUniformPath());
			}
			return comparisonResult;
		}

	}

	/** Whether an error for missing metric values has been logged. */
	private boolean missingMetricValueLogged = false;

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, ServiceException {
		MetricDirectoryIndex index = openMetricDirectoryIndex(uniformPath, historyAccessOption);

		query.requireParameter(METRIC_INDEXES_PARAMETER);
		query.requireParameter(NUM_RESULTS_PARAMETER);
		query.requireParameter(SCORE_CUTOFF);

		List<Integer> metricIndexes = query.getIntegerListParameter(METRIC_INDEXES_PARAMETER);
		int numResults = query.getIntParameter(NUM_RESULTS_PARAMETER, -1);
		// Parsed as a list, but only its first value is used as the cutoff.
		double scoreCutoff = query.getDoubleListParameter(SCORE_CUTOFF).get(0);

		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath);

		List<MetricDirectoryEntry> leafEntries = MetricServiceUtil.extractLeaves(
				index.getEntriesStartingWith(uniformPath).extractSecondList());

		// Architecture artifact entries are kept only when the requested path is itself an
		// architecture artifact path.
		if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			leafEntries = CollectionUtils.filter(leafEntries,
					e -> !ArchitectureMetricsUtils.isArchitectureArtifactPath(e.getUniformPath()));
		}

		// Returning early means determineHotspots never runs on an empty entry list.
		if (leafEntries.isEmpty()) {
			return new ArrayList<MetricDirectoryEntry>();
		}

		return determineHotspots(metricIndexes, numResults, scoreCutoff, leafEntries, schema);
	}

	/**
	 * Determine the hotspots with regards to the given metric indexes.
	 */
	private ArrayList<ScoredMetricDirectoryEntry> determineHotspots(List<Integer> metricIndexes, int numResults,
			double scoreCutoff, List<MetricDirectoryEntry> entries, MetricDirectorySchema schema)
			throws ServiceException {
		// Sized to the whole schema but filled only at the requested indexes; an index at or
		// beyond the schema size throws ArrayIndexOutOfBoundsException.
		double[] minima = new double[schema.size()];
		double[] maxima = new double[schema.size()];

		for (int index : metricIndexes) {
			// Starting at the extremes lets the first present value set both bounds; entries
			// lacking the value are skipped and leave the bounds unchanged.
			minima[index] = Double.MAX_VALUE;
			maxima[index] = -Double.MAX_VALUE;

			for (MetricDirectoryEntry entry : entries) {
				Double doubleValue = getDoubleValue(entry, index);

				if (doubleValue == null) {
					continue;
				}

				minima[index] = Math.min(minima[index], doubleValue);
				maxima[index] = Math.max(maxima[index], doubleValue);
			}
		}

		ArrayList<ScoredMetricDirectoryEntry> scoredEntries = new ArrayList<>();

		for (MetricDirectoryEntry entry : entries) {
			Optional<Double> score = getScore(metricIndexes, entry, minima, maxima, schema);

			// An empty score means the entry lacked some requested metric, so it is dropped rather
			// than scored.
			if (score.isPresent() && score.get() < scoreCutoff) {
				scoredEntries.add(new ScoredMetricDirectoryEntry(entry, score.get()));
			}
		}

		return sortAndTruncateEntries(numResults, scoredEntries);
	}

	/**
	 * Returns the score of the given directory entry.
	 * <p>
	 * In our schema, we know the direction "higher score is better" by default. Thus, normalized scores are in the
	 * interval [0, 1]. The computed score equally weights all metrics.
	 *
	 * @throws InternalServiceException if one of the metrics is not numeric
	 */
	private Optional<Double> getScore(List<Integer> metricIndexes, MetricDirectoryEntry entry, double[] minima,
			double[] maxima, MetricDirectorySchema schema) throws InternalServiceException {
		double score = 0;

		for (int index : metricIndexes) {
			MetricDirectorySchemaEntry schemaEntry = schema.getEntry(index);

			// Checked for each entry and metric; the first non-numeric metric aborts the whole
			// request with an exception.
			if (schemaEntry.getValueType() != EMetricValueType.NUMERIC) {
				throw new InternalServiceException("Hotspots cannot be determined for non-numeric metric " + schemaEntry);
			}

			Double doubleValue = getDoubleValue(entry, index);
			if (doubleValue == null) {
				return Optional.empty();
			}

			// Metrics are summed with equal weight, so with k metrics the score lies between 0 and
			// k; e.g. normalized values 0.25 and 1.0 give 1.25.
			score += computeScore(minima[index], maxima[index], doubleValue, schemaEntry);
		}

		return Optional.of(score);
	}

	/** Returns the value of the given entry for the given metric index. */
	private Double getDoubleValue(MetricDirectoryEntry entry, int metricIndex) {
		Object value = entry.getValueOrDefault(metricIndex, null);

		// Anything other than a Double, including a missing value returned as null, counts as
		// missing.
		if (!(value instanceof Double)) {
			if (!missingMetricValueLogged) {
				getLogger().error("Expected valid Double metric value at index " + metricIndex + " for " + entry);
			}

			// Set after the first miss so later misses are not logged again.
			missingMetricValueLogged = true;
			return null;
		}

		return (Double) value;
	}

	/** Computes the scaled score of the given value. */
	private static double computeScore(double min, double max, Double value, MetricDirectorySchemaEntry schemaEntry) {
		double range = max - min;

		// When every entry has the same value the range is zero; returning 0 avoids dividing by
		// zero and makes this metric neutral.
		if (range == 0) {
			return 0;
		}

		// considering a higher score better - thus, higher values get a higher score for metrics with the "lowIsBad" property
		if (schemaEntry.hasProperty(EMetricProperty.LOW_IS_BAD)) {
			// Example with min 10, max 30 and value 25: LOW_IS_BAD gives (25 - 10) / 20 = 0.75,
			// otherwise the result is (30 - 25) / 20 = 0.25.
			return (value - min) / range;
		}

		return (max - value) / range;
	}

	/** Sort the entries according to score and truncate them according to the number of results desired. */
	private static ArrayList<ScoredMetricDirectoryEntry> sortAndTruncateEntries(int numResults,
			List<ScoredMetricDirectoryEntry> entries) {
		// Ordering follows compareTo: lower scores first, ties broken by path. Because lower
		// scores rank first, the lowest-scoring entries are the ones that remain after truncation
		// to numResults.
		List<ScoredMetricDirectoryEntry> sortedEntries = CollectionUtils.sort(entries);
		CollectionUtils.truncateEnd(sortedEntries, numResults);
		return new ArrayList<>(sortedEntries);
	}

}
