package com.melnevo.index.metrics.assessment.computation;

import com.melnevo.index.metrics.assessment.ETrend;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Implements the trend and coloring strategy for assessment metrics (distributions of traffic light colors). The
 * rating compares the ratio of red entries with the red threshold and the ratio of yellow and red entries with the
 * yellow threshold; the trend is up (better) if the red ratio fell, or, at an equal red ratio, the yellow ratio fell.
 */
public class AssessmentMetricComputation extends MetricComputationBase<Assessment> {

	/** The colors whose count changes the trend delta text lists, in this order. */
	private static final ETrafficLightColor[] DELTA_COLORS = { ETrafficLightColor.RED, ETrafficLightColor.YELLOW,
			ETrafficLightColor.GREEN };

	/** Constructor. */
	public AssessmentMetricComputation(MetricDirectorySchemaEntry schemaEntry) {
		super(schemaEntry);
	}

	/** {@inheritDoc} */
	@Override
	protected ETrend execComputeTrend(EvaluatedMetricThreshold threshold, Assessment currentValue,
			Assessment previousValue) {
		int comparisonResult = Double.compare(getRatio(previousValue, ETrafficLightColor.RED),
				getRatio(currentValue, ETrafficLightColor.RED));
		if (comparisonResult == 0) {
			comparisonResult = Double.compare(getRatio(previousValue, ETrafficLightColor.YELLOW),
					getRatio(currentValue, ETrafficLightColor.YELLOW));
		}
		return ETrend.fromValueComparison(comparisonResult);
	}

	/** Returns the share of entries of the given color in the assessment (0 for an empty one). */
	private static double getRatio(Assessment assessment, ETrafficLightColor color) {
		if (assessment.getSize() == 0) {
			return 0;
		}
		return ((double) assessment.getColorFrequency(color)) / assessment.getSize();
	}

	/** Lists the changes of the color counts, e.g. "+2 red, -1 green"; empty if no count changed. */
	@Override
	protected String execComputeTrendDeltaText(Assessment currentValue, Assessment baselineValue) {
		List<String> changes = new ArrayList<>();
		for (ETrafficLightColor color : DELTA_COLORS) {
			int delta = currentValue.getColorFrequency(color) - baselineValue.getColorFrequency(color);
			if (delta != 0) {
				changes.add((delta > 0 ? "+" : "") + delta + " " + color.name().toLowerCase());
			}
		}
		return String.join(", ", changes);
	}

	/** {@inheritDoc} */
	@Override
	protected ETrafficLightColor execComputeMetricRating(EvaluatedMetricThreshold threshold, IMetricValue<?> value) {
		double valueForYellowThreshold = value.getValueAsDoubleForRating(ETrafficLightColor.YELLOW).orElse(0.0);
		double valueForRedThreshold = value.getValueAsDoubleForRating(ETrafficLightColor.RED).orElse(0.0);
		return getRatingColor(threshold, valueForYellowThreshold, valueForRedThreshold);
	}
}
