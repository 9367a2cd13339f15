package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.MetricDistributionDelta;
import org.solmerio.engine.service.shared.data.MetricDistributionEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.math.Range;

/**
 * Helper class to provide useful code for the distribution of metrics.
 */
public class MetricDistributionProvider {

	/**
	 * Contains key-value pairs based on the sorted distribution boundaries as
	 * keys and value as mapping of each metric's index to its value within a range.
	 */
	private TreeMap<Double, Map<Integer, Double>> values = null;

	/**
	 * Maps each metric index to the total value of that metric.
	 */
	private Map<Integer, Double> totals = null;

	/** Minimal value (w.r.t the selected principal metric). */
	double minPrincipalMetricValue = Double.NEGATIVE_INFINITY;
	
	/** Maximum value (w.r.t the selected principal metric). */
	double maxPrincipalMetricValue = Double.POSITIVE_INFINITY;
	
	/**
	 * Builds one entry per bin for the leaves below the path, then trims the open-ended outer bins
	 * to the span of observed principal values and boundaries. For example, boundaries 10 and 20
	 * with principal values 3 to 25 give ranges (3,10], (10,20] and (20,25].
	 */
	public ArrayList<MetricDistributionEntry> getMetricDistributionFor(String uniformPath,
			MetricDirectoryIndex index, int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries, ILogger logger)
					throws StorageException {

		// Extract leaves for files system.
		List<MetricDirectoryEntry> entries = getMetricDirectoryEntries(uniformPath, index);
		// Only complete leaves are counted, so directory sums are not added twice.
		List<MetricDirectoryEntry> leaves = MetricServiceUtil.extractCompleteLeaves(entries, logger);

		// Create metric distribution for leaves.
		ArrayList<MetricDistributionEntry> metricsDistribution = createMetricDistribution(leaves, principalMetricIndex,
				metricIndexes, boundaries);

		// These fields hold the min and max of the run just made by createMetricDistribution, so
		// this line must stay after that call.
		double lowerBound = Math.min(minPrincipalMetricValue, MathUtils.min(boundaries));
		double upperBound = Math.max(maxPrincipalMetricValue, MathUtils.max(boundaries));

		// Trim ranges to bounds
		return trimToBounds(metricsDistribution, lowerBound, upperBound);
	}

	/**
	 * Returns the metric distribution with delta for the provided uniform path
	 * in the specified index range. 
	 */
	public MetricDistributionWithDelta getMetricDistributionWithDeltaFor(String uniformPath,
			MetricDirectoryIndex startIndex, MetricDirectoryIndex endIndex, int principalMetricIndex, List<Integer> metricIndexes,
			List<Double> boundaries, ILogger logger) throws StorageException {

		// Extract leaves for files system. 
		List<MetricDirectoryEntry> startEntries = getMetricDirectoryEntries(uniformPath, startIndex);
		List<MetricDirectoryEntry> startLeaves = MetricServiceUtil.extractCompleteLeaves(startEntries, logger);

		List<MetricDirectoryEntry> endEntries = getMetricDirectoryEntries(uniformPath, endIndex);
		List<MetricDirectoryEntry> endLeaves = MetricServiceUtil.extractCompleteLeaves(endEntries, logger);
		
		// Both index states are binned with the same boundaries, so their entry lists can be
		// paired position by position.
		return createMetricDistributionWithDelta(startLeaves, endLeaves, principalMetricIndex, metricIndexes, boundaries);
	}
	
	/**
	 * Returns file metric entries for the given uniform path by filtering out architecture metrics if they
	 * are not requested, but present in the index.
	 */
	private static List<MetricDirectoryEntry> getMetricDirectoryEntries(String uniformPath,
			MetricDirectoryIndex index) throws StorageException {

		List<MetricDirectoryEntry> result = new ArrayList<>();
		// Architecture entries are kept only when the requested path is itself an architecture
		// path.
		boolean isArchitecturePath = uniformPath.startsWith("-architectures-");

		for (MetricDirectoryEntry entry : index.getEntriesStartingWith(uniformPath)
				.extractSecondList()) {

			// Do not include entry if it is an architecture path and we did not request such a path
			if (!isArchitecturePath && entry.getUniformPath().startsWith("-architectures-")) {
				continue;
			}

			// Include all other entries
			result.add(entry);
		}

		return result;
	}
	
	/**
	 * Returns a metric distribution with delta for the provided leaf entries.
	 */
	private MetricDistributionWithDelta createMetricDistributionWithDelta(List<MetricDirectoryEntry> startLeaves,
			List<MetricDirectoryEntry> endLeaves, int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries) {

		// Generate metric distribution for the start leaves
		ArrayList<MetricDistributionEntry> startMetricDistributions = createMetricDistribution(startLeaves,
				principalMetricIndex, metricIndexes, boundaries);

		// These hold the start-view extremes and must be read before the end-view run resets the
		// fields.
		double lowerBound = minPrincipalMetricValue;
		double upperBound = maxPrincipalMetricValue;

		// Generate metric distribution for the end leaves
		ArrayList<MetricDistributionEntry> endMetricDistributions = createMetricDistribution(endLeaves,
				principalMetricIndex, metricIndexes, boundaries);

		// Expand view with metric distribution range if needed to allow for simple delta calculation
		lowerBound = Math.min(minPrincipalMetricValue, lowerBound);
		// Taking the union of both views' extremes and the boundaries gives both lists the same
		// trim bounds.
		lowerBound = Math.min(lowerBound, MathUtils.min(boundaries));
		upperBound = Math.max(maxPrincipalMetricValue, upperBound);
		upperBound = Math.max(upperBound, MathUtils.max(boundaries));	
		
		// Trim ranges to bounds
		startMetricDistributions = trimToBounds(startMetricDistributions, lowerBound, upperBound);
		// Both lists must be trimmed with identical bounds, or the paired deltas would compare
		// different ranges.
		endMetricDistributions = trimToBounds(endMetricDistributions, lowerBound, upperBound);
		
		// Calculate deltas
		ArrayList<MetricDistributionDelta> metricDistributionDeltas = calculateMetricDistributionDeltas(
				startMetricDistributions, endMetricDistributions);
		
		// Deltas are end minus start, and the distribution returned alongside them is the end
		// view.
		return new MetricDistributionWithDelta(metricDistributionDeltas, endMetricDistributions);
	}
	
	/**
	 * Creates and returns a metric distribution for the specified metrics and boundaries for the provided entries.
	 */
	private ArrayList<MetricDistributionEntry> createMetricDistribution(List<MetricDirectoryEntry> entries,
			int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries) {
		ArrayList<MetricDistributionEntry> result = new ArrayList<>();

		// This resets and refills values, totals and the min/max fields, so each call overwrites
		// the previous run's state.
		calculateDistributionAndBounds(entries, principalMetricIndex, metricIndexes, boundaries);

		double lowerBoundary = Double.NEGATIVE_INFINITY;
		
		// For every bin of values, create metric distribution entry
		for (double upperBoundary : values.keySet()) {
			// Bins are open below and closed above; the first bin starts at negative infinity, and
			// the last ends at the positive infinity key.
			Range range = new Range(lowerBoundary, false, upperBoundary, true);
			MetricDistributionEntry entry = new MetricDistributionEntry(range);
			Map<Integer, Double> valueMap = values.get(upperBoundary);
			for (Integer metricIndex : metricIndexes) {
				// Values are added in the requested order of metricIndexes.
				entry.addValue(valueMap.get(metricIndex));
			}
			result.add(entry);
			// If done, increase lower bound for next iteration and continue
			lowerBoundary = upperBoundary;
		}
		
		return result;
	}
	
	/**
	 * Sums the metric values of the entries into value bins given by the boundaries and tracks the minimal and
	 * maximal principal metric value. An additional bin collects values above the largest boundary, and the
	 * total value of each metric is tracked as well.
	 */
	private void calculateDistributionAndBounds(List<MetricDirectoryEntry> entries, int principalMetricIndex,
			List<Integer> metricIndexes, List<Double> boundaries) {

		initializeVariablesForCalculation(metricIndexes, boundaries);

		// For every metric entry in the list, count values up
		for (MetricDirectoryEntry entry : entries) {
			incrementValuesFor(entry, principalMetricIndex);

			// Adjust bounds if necessary
			Object value = entry.getValue(principalMetricIndex);

			// Only Double principal values move the bounds. With no leaves, min stays +Infinity
			// and max stays -Infinity.
			if (value instanceof Double) {
				minPrincipalMetricValue = Math.min(minPrincipalMetricValue, (double) value);
				maxPrincipalMetricValue = Math.max(maxPrincipalMetricValue, (double) value);
			}
		}
	}
	
	/**
	 * Initializes internal hash maps for distribution calculation.
	 */
	private void initializeVariablesForCalculation(List<Integer> metricIndexes, List<Double> boundaries) {
		// Initialize every field in the values map and totals map to 0, respectively, and map boundaries to value maps
		this.values = new TreeMap<>();
		this.totals = new HashMap<>();
		// The fields start at the opposite infinities so that the first value read sets both min
		// and max.
		this.minPrincipalMetricValue = Double.POSITIVE_INFINITY;
		this.maxPrincipalMetricValue = Double.NEGATIVE_INFINITY;
		
		// Create maps for all boundaries. First, create maps for lower intervals
		for (Double boundary : boundaries) {
			HashMap<Integer, Double> valueMap = newValueMap(metricIndexes);
			// Duplicate boundaries fall onto one TreeMap key, which yields a single bin.
			values.put(boundary, valueMap);
		}
		
		// Finally, create map for upper interval
		values.put(Double.POSITIVE_INFINITY, newValueMap(metricIndexes));
		
		for (Integer index : metricIndexes) {
			totals.put(index, 0.0);
		}
	}
	
	/**
	 * Returns a new value map for the specified metric indices.
	 */
	private static HashMap<Integer, Double> newValueMap(List<Integer> metricIndexes) {
		HashMap<Integer, Double> valueMap = new HashMap<Integer, Double>();
		for (Integer index : metricIndexes) {
			valueMap.put(index, 0.0);
		}
		return valueMap;
	}

	/**
	 * Increments values in the map for the passed in metric directory entry.
	 */
	private void incrementValuesFor(MetricDirectoryEntry metricEntry, Integer principalMetricIndex) {

		// This assumes the principal value is a non-null Double; a null value fails on unboxing.
		double principalMetricValue = (Double) metricEntry.getValue(principalMetricIndex);

		// Get correct map of values based on the principal metric value.
		Map.Entry<Double, Map<Integer, Double>> ceilingEntry = values.ceilingEntry(principalMetricValue);

		// ceilingEntry always finds a bin because the +Infinity key is the largest key, except for
		// NaN, which has no ceiling.
		Map<Integer, Double> valueMap = ceilingEntry.getValue();

		// For each metric to be looked upon, increase counts
		for (Integer metricIndex : this.totals.keySet()) {
			Double value = (Double) metricEntry.getValue(metricIndex);

			// Increase totals.
			this.totals.put(metricIndex, value + this.totals.get(metricIndex));

			// Increase values in specific bins.
			valueMap.put(metricIndex, value + valueMap.get(metricIndex));
		}
	}
	
	/**
	 * Calculates distributions-wise deltas between start view and end view. The deltas are calculated as follows:
	 * delta = view_end - view_start for corresponding ranges. Returns a list of deltas.
	 */
	private static ArrayList<MetricDistributionDelta> calculateMetricDistributionDeltas(ArrayList<MetricDistributionEntry> startMetricDistributions, 
			ArrayList<MetricDistributionEntry> endMetricDistributions) {
		ArrayList<MetricDistributionDelta> result = new ArrayList<>();
		
		// Calculate deltas
		for (int i = 0; i < startMetricDistributions.size(); i++) {
			// Pairs the entries by index, so the two lists must have the same length and matching
			// ranges.
			MetricDistributionDelta delta = MetricDistributionDelta.createDeltaFor(startMetricDistributions.get(i),
					endMetricDistributions.get(i));
			result.add(delta);
		}
		return result;
	}
	
	/**
	 * Trims ranges to the given bounds to avoid unbounded distributions (e.g. from -Infinity).
	 */
	private static ArrayList<MetricDistributionEntry> trimToBounds(ArrayList<MetricDistributionEntry> entries,
			double lowerBound, double upperBound) {
		// When there are no leaves and no boundaries, the bounds are +Inf and -Inf and this
		// assertion fails.
		CCSMAssert.isTrue(lowerBound <= upperBound, "Upper bound must be greater or equal to lower bound.");
		ArrayList<MetricDistributionEntry> result = new ArrayList<>();
		
		// For all entries
		for (MetricDistributionEntry entry : entries) {
			double currentLowerBound = entry.getRange().getLower();
			double currentUpperBound = entry.getRange().getUpper();
			
			// Find entries which do not overlap with new interval
			if (currentUpperBound < lowerBound || currentLowerBound > upperBound) {
				// Bins lying fully outside [lowerBound, upperBound] are dropped, so the start and
				// end lists keep equal lengths only because they share the same bounds.
				continue;
			}
			// Resize if it does overlap
			else if (currentLowerBound >= lowerBound && currentUpperBound >= upperBound) {
				// The upper side is cut back to upperBound, for example the +Infinity bin becomes
				// (20, 25].
				result.add(resizeEntry(entry, currentLowerBound, upperBound));
			}
			// Resize if it does overlap
			else if (currentLowerBound <= lowerBound && currentUpperBound <= upperBound) {
				// The lower side is raised to lowerBound, for example the -Infinity bin becomes
				// (3, 10].
				result.add(resizeEntry(entry, lowerBound, currentUpperBound));
			}
			// Otherwise, just add the entry
			else {
				result.add(entry);
			}
		}
		return result;
	}
	
	/**
	 * Returns an entry with a range defined by the two specified boundaries and
	 * the same values as the old entry.
	 */
	private static MetricDistributionEntry resizeEntry(MetricDistributionEntry entry, double upperRangeBound, double lowerRangeBound) {
		// Resize the range
		Range trimmedRange = new Range(upperRangeBound, false, lowerRangeBound, true);
		// The parameters are used in order as lower and then upper, whatever their names say. Only
		// the values are copied.
		MetricDistributionEntry entryWithResizedRange = new MetricDistributionEntry(trimmedRange);
		
		// Add values from the old entry
		for (Double value : entry.getValues()) {
			entryWithResizedRange.addValue(value);
		}
		
		return entryWithResizedRange;
	}
}
