/*
 * Turns metric directory entries into CodeCityNode values, taking the building height from a
 * separately chosen height metric on top of the area and color handling of its base builder.
 * determineValueRange records the height metric's range, and createNode later uses that range to
 * scale each height.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Class to calculate CodeCity data for files.
 */
public class CodeCityBuilder extends MetricTreemapBuilderBase<CodeCityNode> {

	/**
	 * The range of the metric to visualize as the height of nodes.
	 */
	private Pair<Double, Double> heightRange;
	/**
	 * Column of the height metric in each entry, fixed at construction.
	 */
	private int heightMetricIndex;

	protected CodeCityBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema, int areaMetricIndex,
			int colorMetricIndex, int heightMetricIndex, Object colorMetricDefault, Color baseColor) {
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex, new MetricTreemapBuilderParameters(
				includePattern, excludePattern, colorMetricIndex, colorMetricDefault, baseColor));
		this.heightMetricIndex = heightMetricIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected CodeCityNode createNode(MetricDirectoryEntry entry) {
		Object heightValue = entry.getValue(heightMetricIndex);

		double height = 0;

		// Long values are divided by the width of the range. With a range of 10 to 50, a value of
		// 30 gives 30 / 40 = 0.75, and a range of zero leaves the height at 0.
		if (heightValue instanceof Long) {
			double range = heightRange.getSecond() - heightRange.getFirst();
			if (range > 0) {
				height = ((Long) heightValue) / range;
			}
		} else {
			// Any other value must be a Double and is divided by the range maximum, so 2.5 with a
			// maximum of 5.0 gives 0.5.
			height = CCSMAssert.checkedCast(heightValue, Double.class) / heightRange.getSecond();
		}

		// The color metric value is passed in its string form, next to the formatted height value.
		return new CodeCityNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex), height,
				entry.getValue(builderParameters.colorMetricIndex).toString(), formatMetricValue(heightValue),
				determineColor(entry));
	}

	/**
	 * Updates {@link #heightRange} with the value range of
	 * {@link #heightMetricIndex}.
	 */
	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) throws TreeMapBuilderException {
		// Keeps the base range computation before adding the height range. heightRange stays null
		// until this runs, and createNode reads it.
		super.determineValueRange(entries);
		heightRange = determineValueRangeFromMetric(heightMetricIndex, entries);
	}

}
