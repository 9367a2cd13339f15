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
 * Base class for the treemap builder. This class offers some methods to
 * determine a color based on the given value.
 */
public abstract class MetricTreemapBuilderBase<T extends TreeMapNode> extends TreemapBuilderBase<T> {

	/** Additional parameters for building the treemap. */
	protected MetricTreemapBuilderParameters builderParameters;

	/** The lowest and highest value (i.e. the value range) of the color metric. */
	private Pair<Double, Double> colorMetricValueRange;

	/**
	 * The constructor for creating builders using the metrics index.
	 */
	protected MetricTreemapBuilderBase(MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema metricDirectorySchema, int areaMetricIndex,
			MetricTreemapBuilderParameters parameters) {
		// Builders over the metrics index carry no history option, so it stays null.
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex, null);
		this.builderParameters = parameters;
	}

	/**
	 * The constructor for creating builders using issue metrics.
	 */
	protected MetricTreemapBuilderBase(IssueMetricIndex issueMetricIndex, MetricDirectorySchema metricDirectorySchema,
			IMetricEvaluationContext metricEvaluationContext, HistoryAccessOption historyAccessOption,
			int areaMetricIndex, MetricTreemapBuilderParameters parameters) {
		super(issueMetricIndex, metricDirectorySchema, metricEvaluationContext, historyAccessOption, areaMetricIndex);
		this.builderParameters = parameters;
	}

	/**
	 * Determines the value range of the color metric and stores it for the later
	 * color determination.
	 */
	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) throws TreeMapBuilderException {
		colorMetricValueRange = determineValueRangeForColorMetric(entries);
	}

	/**
	 * Determines the value range of the color metric. If the parameters define the
	 * value range explicitly, that range is used. Otherwise, the actual value range
	 * is determined via metrics.
	 */
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries)
			throws TreeMapBuilderException {
		// When both bounds are custom they are used as given, without scanning the entries and
		// without the equal-bounds adjustment below.
		if (builderParameters.customMinimumValueDiffersFromDefault()
				&& builderParameters.customMaximumValueDiffersFromDefault()) {
			Pair<Double, Double> valueRange = new Pair<>(builderParameters.getCustomMinValue(),
					builderParameters.getCustomMaxValue());
			assertValueRangeValid(valueRange);
			return valueRange;
		}

		Pair<Double, Double> valueRange = determineValueRangeFromMetric(builderParameters.colorMetricIndex, entries);
		// If only one bound is custom, it replaces that end of the measured range and the other
		// end is kept.
		if (builderParameters.customMinimumValueDiffersFromDefault()) {
			valueRange.setFirst(builderParameters.getCustomMinValue());
		}
		if (builderParameters.customMaximumValueDiffersFromDefault()) {
			valueRange.setSecond(builderParameters.getCustomMaxValue());
		}
		// A zero-width range such as 5..5 becomes 0..5, so a single value still gets a non-white
		// blend; 0..0 stays empty.
		if (valueRange.getFirst().equals(valueRange.getSecond())) {
			valueRange.setFirst(0.0d);
		}
		assertValueRangeValid(valueRange);
		return valueRange;
	}

	/**
	 * Determines the actual value range (i.e. highest and lowest value) of a
	 * metric.
	 */
	protected Pair<Double, Double> determineValueRangeFromMetric(int metricIndex, List<MetricDirectoryEntry> entries) {
		// Only leaf entries count toward the range, because directories hold aggregated values.
		double minimumValue = Double.MAX_VALUE;
		double maximumValue = 0;

		for (MetricDirectoryEntry entry : entries) {
			Object value = entry.getValueOrDefault(metricIndex, 0.0);

			if (!(value instanceof Number)) {
				break;
			}

			double doubleValue = ((Number) value).doubleValue();

			if (entry.hasChildren()) {
				continue;
			}

			if (doubleValue > maximumValue) {
				maximumValue = doubleValue;
			}

			if (doubleValue < minimumValue) {
				minimumValue = doubleValue;
			}
		}

		// Neither bound moved, so no leaf was seen and the range collapses to 0..0.
		if (minimumValue == Double.MAX_VALUE && maximumValue == 0) {
			return new Pair<>(0.0, 0.0);
		}

		return new Pair<>(minimumValue, maximumValue);
	}

	/** Asserts that the given value range is valid */
	private static void assertValueRangeValid(Pair<Double, Double> valueRange) throws TreeMapBuilderException {
		Double minValue = valueRange.getFirst();
		Double maxValue = valueRange.getSecond();

		CCSMAssert.isNotNull(minValue);
		CCSMAssert.isNotNull(maxValue);

		// Equal bounds are accepted; only an inverted range is rejected.
		if (minValue > maxValue) {
			throw new TreeMapBuilderException(String.format(
					"The minimum value (%s) must be less than the maximum value (%s)", minValue, maxValue));
		}
	}

	/**
	 * Filters the given entries using the include and exclude patterns. Also, the
	 * root path of the treemap is never filtered
	 */
	@Override
	protected List<MetricDirectoryEntry> filterEntries(List<MetricDirectoryEntry> entries, String rootPath) {
		// With no patterns the input list is returned as is, so the caller may add to or sort the
		// same list.
		if (builderParameters.includePattern == null && builderParameters.excludePattern == null) {
			return entries;
		}
		return filterByIncludeExcludePattern(entries, rootPath);
	}

	/**
	 * Checks for each {@link MetricDirectoryEntry} if it is included in the tree
	 * map by applying the include and exclude pattern. Parent paths are also
	 * included to prevent broken hierarchies in the treemap.
	 */
	private List<MetricDirectoryEntry> filterByIncludeExcludePattern(List<MetricDirectoryEntry> entries,
			String rootPath) {
		Map<String, MetricDirectoryEntry> excludedEntries = new HashMap<>();
		Map<String, MetricDirectoryEntry> includedEntries = new HashMap<>();
		for (MetricDirectoryEntry metricDirectoryEntry : entries) {
			String uniformPath = metricDirectoryEntry.getUniformPath();
			// The root path and the empty path are always kept, whatever the patterns say.
			if (!uniformPath.equals(rootPath) && !StringUtils.isEmpty(uniformPath) && !isIncluded(uniformPath)) {
				excludedEntries.put(uniformPath, metricDirectoryEntry);
			} else {
				includedEntries.put(uniformPath, metricDirectoryEntry);
				includeParentIfNeeded(excludedEntries, includedEntries, uniformPath);
			}
		}
		// HashMap order is arbitrary; buildTreeMap sorts the entries afterwards, so the order is
		// restored before nodes are built.
		return new ArrayList<>(includedEntries.values());
	}

	/** Checks if a resource with the given uniform path is included. */
	private boolean isIncluded(String uniformPath) {
		// An exclude match wins over an include match, and matches() requires the whole path to
		// match.
		if (builderParameters.excludePattern != null && builderParameters.excludePattern.matcher(uniformPath).matches())
			return false;

		// Without an include pattern, every path that is not excluded is included.
		return builderParameters.includePattern == null || builderParameters.includePattern.matcher(uniformPath).matches();
	}

	/**
	 * If the parent of given resource is excluded and not included, the parent is
	 * added to the includedEntries.
	 */
	private static void includeParentIfNeeded(Map<String, MetricDirectoryEntry> excludedEntries,
			Map<String, MetricDirectoryEntry> includedEntries, String uniformPath) {
		// For "a/b/c" this checks "a", "a/b" and "a/b/c" in turn; only parents already recorded as
		// excluded can be restored.
		String[] paths = UniformPathUtils.splitPath(uniformPath);
		List<String> parentPaths = new ArrayList<>(paths.length);
		for (String path : paths) {
			parentPaths.add(path);
			String parentPath = StringUtils.concat(parentPaths, UniformPathUtils.SEPARATOR);
			if (!includedEntries.containsKey(parentPath) && excludedEntries.containsKey(parentPath)) {
				includedEntries.put(parentPath, excludedEntries.get(parentPath));
			}
		}
	}

	/** Determines the color for the given {@link MetricDirectoryEntry}. */
	protected Color determineColor(MetricDirectoryEntry entry) {
		// Directories get no color; only leaves are colored.
		if (entry.hasChildren()) {
			return null;
		}

		// A negative index means no color metric, so every leaf gets the base color.
		if (builderParameters.colorMetricIndex < 0) {
			return builderParameters.baseColor;
		}

		Object value = entry.getValueOrDefault(builderParameters.colorMetricIndex, builderParameters.colorMetricDefault);
		if (value instanceof Assessment) {
			return determineColorForAssessment((Assessment) value);
		}
		if (value instanceof Number) {
			return determineColorForNumber((Number) value);
		}

		// Should not happen, as we already checked that
		// we have either a number or an assessment
		throw new AssertionError("Should not happen as we checked metric type before.");
	}

	/**
	 * Determines the color to use from a given {@link Assessment}. If the
	 * assessment has no dominant color, gray is used. If the assessment is empty,
	 * it defaults to green.
	 */
	private static Color determineColorForAssessment(Assessment assessment) {
		ETrafficLightColor color = assessment.getDominantColor();
		// The null check comes first, so an assessment without a dominant color stays gray even if
		// it is empty.
		if (color == null) {
			return Color.GRAY;
		}
		if (assessment.getSize() == 0) {
			color = ETrafficLightColor.GREEN;
		}
		return AssessmentUtils.getColor(color);
	}

	/**
	 * Determines the color that best represents the quantity of the given value
	 * among the value range of the color metric. The base color is blended with
	 * {@link Color#WHITE} according to the relative position of the value within
	 * the range.
	 */
	protected Color determineColorForNumber(Number value) {
		// Example: with the range 10..30 and the value 25, the relative value is (25 - 10) / 20 =
		// 0.75; values outside the range are clamped to 0 or 1, and an empty range always gives 0.
		double range = colorMetricValueRange.getSecond() - colorMetricValueRange.getFirst();
		double relativeValue = 0;
		if (range > 0) {
			relativeValue = (value.doubleValue() - colorMetricValueRange.getFirst()) / range;
			relativeValue = MathUtils.constrainValue(relativeValue, 0d, 1d);
		}
		return ColorUtils.blend(relativeValue, builderParameters.baseColor, Color.WHITE);
	}

	/**
	 * Converts the given value to a {@link String} using its
	 * {@link Object#toString()} method.
	 */
	protected static String formatMetricValue(Object value) {
		return value.toString();
	}

}
