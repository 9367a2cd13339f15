package org.solmerio.engine.index.configuration.instance;

import java.util.function.BiFunction;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** Specifies how metrics should be assessed */
public enum EAssessmentSpecification {

	/** Apply the default logic to determine the assessment logic */
	DEFAULT,
	/** Low values are bad */
	FORCE_LOW_IS_BAD,
	/** High values are bad */
	FORCE_HIGH_IS_BAD;

	/** Is lower values worse? */
	public boolean isLowIsBad(MetricDirectorySchemaEntry entry) {
		switch (this) {
		case DEFAULT:
			// DEFAULT takes the direction from the metric schema entry: high values are bad unless
			// the entry has LOW_IS_BAD.
			return entry.getProperties().contains(EMetricProperty.LOW_IS_BAD);
		case FORCE_LOW_IS_BAD:
			return true;
		case FORCE_HIGH_IS_BAD:
			return false;
		default:
			throw new IllegalStateException("Unexpected enum value");
		}
	}

	/**
	 * Returns the function to use to check whether the computed value exceeds a threshold.
	 */
	public BiFunction<Double, Double, Boolean> createExceedsThresholdFunction(MetricDirectorySchemaEntry entry) {
		if (isLowIsBad(entry)) {
			// Both comparisons are strict, so a value equal to the threshold never exceeds it.
			// Example: high is bad, threshold 10 gives false for value 10 and true for 11.
			return (threshold, value) -> value < threshold;
		}
		return (threshold, value) -> threshold < value;
	}
}
