package com.melnevo.service.testgap.table;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Asssessment value for test gap table service. This is essentially an assessment with 4 groups: red, orange, green and
 * gray. The absolute counters will be displayed in graphical form by the UI.
 */
public class TgaAssessment implements ITgaValue {

	/** The color name for GRAY. */
	private static final String GRAY_COLOR_NAME = "GRAY";

	/** Creates this TGA assessment, adding counts for all non-null, positive values. */
	public TgaAssessment(Integer red, Integer orange, Integer green, Integer gray) {
		// The map keeps insertion order, so the serialized counts always come out as green,
		// orange, red, gray, whatever the order of the parameters.
		addIfDefined(ETrafficLightColor.GREEN.name(), green);
		addIfDefined(ETrafficLightColor.ORANGE.name(), orange);
		addIfDefined(ETrafficLightColor.RED.name(), red);
		addIfDefined(GRAY_COLOR_NAME, gray);
	}

	/** Adds the count for the given color name if not null and positive. */
	private void addIfDefined(String colorName, Integer nullableCount) {
		// Null and zero counts are left out of the map entirely; getCountForColor still reports 0
		// for them, but the JSON has no key for that color.
		if (nullableCount != null && nullableCount > 0) {
			colorToCounts.put(colorName, nullableCount);
		}
	}

	/** Values for the color groups. */
	private final Map<String, Integer> colorToCounts = new LinkedHashMap<>();

	/** Returns the count for the given color name. */
	protected int getCountForColor(String colorName) {
		// A color that was never added reads as 0, so callers cannot tell a zero count from an
		// absent one.
		return colorToCounts.getOrDefault(colorName, 0);
	}

	@Override
	public Object getSerializableValue() {
		// This hands out the live internal map, not a copy.
		return colorToCounts;
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.COUNTER_SET;
	}

	@Override
	public String toString() {
		return "[" + StringUtils.concat(
				CollectionUtils.map(colorToCounts.keySet(), colorName -> colorName + "=" + colorToCounts.get(colorName)),
				",") + "]";
	}

}
