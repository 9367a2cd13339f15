package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.service.metrics.treemap.TreeMapNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.AssessmentUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Builds a treemap from a {@link MetricDirectoryIndex} with the specified metric from the schema.
 */
public abstract class MetricTreemapBuilderBase<T extends TreeMapNode> extends TreemapBuilderBase<T> {

	protected MetricTreemapBuilderParameters builderParameters;
	private Pair<Double, Double> colorMetricValueRange;

	/**
	 * Configures the creation of treemap given the used directory index and metric directory schema.
	 */
	protected MetricTreemapBuilderBase(MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema metricDirectorySchema, int areaMetricIndex,
			MetricTreemapBuilderParameters parameters) {
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex, null);
		this.builderParameters = parameters;
	}

	/**
	 * Configures the creation of treemap given an alternative source of metric data such as issues.
	 */
	protected MetricTreemapBuilderBase(IssueMetricIndex issueMetricIndex,
			IMetricEvaluationContext metricEvaluationContext, HistoryAccessOption historyAccessOption,
			int areaMetricIndex, MetricTreemapBuilderParameters parameters) {
		super(issueMetricIndex, metricEvaluationContext, historyAccessOption, areaMetricIndex);
		this.builderParameters = parameters;
	}

	/**
	 * Must run before any node is colored, as the numeric color methods read
	 * colorMetricValueRange.
	 */
	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) throws TreeMapBuilderException {
		colorMetricValueRange = determineValueRangeForColorMetric(entries);
	}

	/**
	 * Determines the value range for the color metric based on the custom minimum and maximum values if provided. If not
	 * provided, calculates the metric value range.
	 *
	 * @param entries The directory entries.
	 * @return The value range for the color metric.
	 */
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries)
			throws TreeMapBuilderException {
		// Check if both minimum and maximum are configured and use them directly
		if (builderParameters.customMinimumValueDiffersFromDefault()
				&& builderParameters.customMaximumValueDiffersFromDefault()) {
			Pair<Double, Double> valueRange = new Pair<>(builderParameters.getCustomMinValue(),
					builderParameters.getCustomMaxValue());
			assertValueRangeValid(valueRange);
			return valueRange;
		}

		// Else we always have to evaluate the metric values first to get the missing values, even if only one value was provided
		Pair<Double, Double> valueRangeFromMetric = determineValueRangeFromMetric(builderParameters.colorMetricIndex,
				entries);

		// Override the values using the configured minimum or maximum if relevant
		if (builderParameters.customMinimumValueDiffersFromDefault()) {
			valueRangeFromMetric.setFirst(builderParameters.getCustomMinValue());
		}
		if (builderParameters.customMaximumValueDiffersFromDefault()) {
			valueRangeFromMetric.setSecond(builderParameters.getCustomMaxValue());
		}
		// A single repeated value would give an empty range; for example 5 to 5 becomes 0 to 5 so
		// nodes still show a gradient.
		if (valueRangeFromMetric.getFirst().equals(valueRangeFromMetric.getSecond())) {
			// Ensures presence of color gradient
			valueRangeFromMetric.setFirst(0.0);
		}
		// A custom minimum above the metric maximum, or the reverse, is rejected here with a
		// TreeMapBuilderException.
		assertValueRangeValid(valueRangeFromMetric);
		return valueRangeFromMetric;
	}

	/**
	 * Extracts the range of values from given metric of given entries (leaves only).
	 */
	protected Pair<Double, Double> determineValueRangeFromMetric(int metricIndex,
			List<MetricDirectoryEntry> entries) {
		// Starts at MAX_VALUE and 0, so the maximum is never below 0 even if all leaf values are
		// negative.
		double minimumValue = Double.MAX_VALUE;
		double maximumValue = 0;

		for (MetricDirectoryEntry entry : entries) {
			Object value = entry.getValueOrDefault(metricIndex, 0.0);

			// The first non-numeric value ends the scan; values seen earlier still define the
			// range.
			if (!(value instanceof Number)) {
				// If metric is not numeric, we cannot extract a value range
				break;
			}

			double doubleValue = ((Number) value).doubleValue();
			// Only leaves define the range; inner aggregates would stretch it and wash out leaf
			// colors.
			if (!entry.hasChildren()) {
				if (doubleValue > maximumValue) {
					maximumValue = doubleValue;
				}
				if (doubleValue < minimumValue) {
					minimumValue = doubleValue;
				}
			}
		}

		// This sentinel pair also matches a single leaf valued exactly MAX_VALUE, which is then
		// treated as no leaves.
		if (minimumValue == Double.MAX_VALUE && maximumValue == 0) {
			// No leaf values were found, so avoid an inverted range
			return new Pair<>(0.0, 0.0);
		}

		return new Pair<>(minimumValue, maximumValue);
	}

	private static void assertValueRangeValid(Pair<Double, Double> valueRange) throws TreeMapBuilderException {
		Double minValue = valueRange.getFirst();
		Double maxValue = valueRange.getSecond();
		CCSMAssert.isNotNull(minValue);
		CCSMAssert.isNotNull(maxValue);

		if (minValue > maxValue) {
			throw new TreeMapBuilderException(
					String.format("The minimum value (%s) must be less than the maximum value (%s)", minValue, maxValue));
		}
	}

	@Override
	protected List<MetricDirectoryEntry> filterEntries(List<MetricDirectoryEntry> entries, String rootPath) {
		if (builderParameters.includePattern == null && builderParameters.excludePattern == null) {
			// no filtering at all
			return entries;
		} else {
			// at least one of the patterns is specified
			return filterByIncludeExcludePattern(entries, rootPath);
		}
	}

	/**
	 * Filters the entries by the include and exclude patterns specified in the builder parameters. We keep the
	 * ancestor entries of the included leaf entries to create valid treemaps without inconsistencies.
	 */
	private List<MetricDirectoryEntry> filterByIncludeExcludePattern(List<MetricDirectoryEntry> entries,
			String rootPath) {
		Map<String, MetricDirectoryEntry> excludedEntries = new HashMap<>();
		Map<String, MetricDirectoryEntry> includedEntries = new HashMap<>();
		for (MetricDirectoryEntry metricDirectoryEntry : entries) {
			String uniformPath = metricDirectoryEntry.getUniformPath();

			// The root and the empty path are always kept so the tree has a root even when nothing
			// matches.
			if (uniformPath.equals(rootPath) || StringUtils.isEmpty(uniformPath) || isIncluded(uniformPath)) {
				includedEntries.put(uniformPath, metricDirectoryEntry);
				// Only parents seen earlier in the iteration and excluded are recovered; a parent
				// that comes later is decided by its own pattern check.
				includeParentIfNeeded(excludedEntries, includedEntries, uniformPath);
			} else {
				excludedEntries.put(uniformPath, metricDirectoryEntry);
			}
		}
		return new ArrayList<>(includedEntries.values());
	}

	private boolean isIncluded(String uniformPath) {
		// Exclude takes precedence over include.
		if (builderParameters.excludePattern != null && builderParameters.excludePattern.matcher(uniformPath).matches()) {
			// if the exclude pattern matches, the uniform path is excluded
			return false;
		}

		// the uniform path must be included if no include pattern is specified or the include pattern matches
		return builderParameters.includePattern == null
				|| builderParameters.includePattern.matcher(uniformPath).matches();
	}

	/**
	 * Includes the parent of the given uniform path if it is excluded, so that we can create a valid hierarchy in the
	 * treemaps. Otherwise we could potentially get orphaned nodes in the treemap.
	 */
	private static void includeParentIfNeeded(Map<String, MetricDirectoryEntry> excludedEntries,
			Map<String, MetricDirectoryEntry> includedEntries, String uniformPath) {
		String[] paths = UniformPathUtils.splitPath(uniformPath);
		List<String> parentPaths = new ArrayList<>(paths.length);
		for (String path : paths) {
			parentPaths.add(path);
			// Builds each ancestor path in turn; for a/b/c this checks a, a/b and a/b/c.
			String parentPath = StringUtils.concat(parentPaths, UniformPathUtils.SEPARATOR);
			if (!includedEntries.containsKey(parentPath) && excludedEntries.containsKey(parentPath)) {
				includedEntries.put(parentPath, excludedEntries.get(parentPath));
			}
		}
	}

	/**
	 * Determines the color of a node based on the color metric value of the supplied entry.
	 * <p>
	 * Inner nodes get no color. Otherwise, assessment metrics are colored based on the dominant color, whereas numeric
	 * metrics receive a color based on the value relative to the value range of that metric.
	 */
	protected Color determineColor(MetricDirectoryEntry entry) {
		// inner nodes are not colored
		if (entry.hasChildren()) {
			return null;
		}

		// A negative color metric index means no color metric; every leaf gets the base color.
		if (builderParameters.colorMetricIndex < 0) {
			return builderParameters.baseColor;
		}

		Object value = entry.getValueOrDefault(builderParameters.colorMetricIndex, builderParameters.colorMetricDefault);

		if (value instanceof Assessment) {
			return determineColorForAssessment((Assessment) value);
		}
		if (value instanceof Double) {
			return determineColorForDouble((Double) value);
		}
		if (value instanceof Long) {
			return determineColorForLong((Long) value);
		}

		throw new AssertionError("Should not happen as we checked metric type before.");
	}

	private static Color determineColorForAssessment(Assessment assessment) {
		ETrafficLightColor color = assessment.getDominantColor();
		if (color == null) {
			// An assessment without a dominant color is gray; an empty one with a dominant color
			// is shown green.
			return Color.GRAY;
		}
		if (assessment.getSize() == 0) {
			// empty assessments are shown as green
			color = ETrafficLightColor.GREEN;
		}
		return AssessmentUtils.getColor(color);
	}

	private Color determineColorForDouble(double value) {
		double relativeValue;
		// A maximum of zero or below gives the relative value 0 for every node.
		if (colorMetricValueRange.getSecond() <= 0) {
			relativeValue = 0;
		} else {
			double range = colorMetricValueRange.getSecond() - colorMetricValueRange.getFirst();

			if (range == 0) {
				// Avoids a color gradient in the entire tree map if all values are the same
				relativeValue = 0;
			} else {
				// Example: range 10 to 30 and value 25 gives 0.75; values outside the range are
				// clamped to 0 or 1.
				relativeValue = (value - colorMetricValueRange.getFirst()) / range;
				relativeValue = MathUtils.constrainValue(relativeValue, 0.0, 1.0);
			}
		}
		return ColorUtils.blend(relativeValue, builderParameters.baseColor, Color.WHITE);
	}

	protected Color determineColorForLong(Long value) {
		double range = colorMetricValueRange.getSecond() - colorMetricValueRange.getFirst();
		double relativeValue = 0;
		// Unlike the double case, a non-positive maximum is not special-cased; only a positive
		// range yields a gradient.
		if (range > 0) {
			relativeValue = (value.doubleValue() - colorMetricValueRange.getFirst()) / range;
			relativeValue = MathUtils.constrainValue(relativeValue, 0.0, 1.0);
		}
		return ColorUtils.blend(relativeValue, builderParameters.baseColor, Color.WHITE);
	}

	/**
	 * Formats the given metric value for display.
	 */
	protected static String formatMetricValue(Object value) {
		return value.toString();
	}
}
