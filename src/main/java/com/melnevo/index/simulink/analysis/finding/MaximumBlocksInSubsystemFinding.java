/*
 * Flags a model whose MaximumBlocksInSubsystemMetric value exceeds the thresholds, with one
 * finding at the model; only the metric and the threshold parameter names are set here, the
 * checking is inherited.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.MaximumBlocksInSubsystemMetric;

/** Marks models with a subsystem holding more blocks than the thresholds allow. */
@SimulinkFindingAnalysis(name = "Large subsystem", description = "Marks models with a subsystem holding more blocks than the thresholds allow.", group = "Maximum Blocks in Subsystem", qualityIndicator = "Structure")
public class MaximumBlocksInSubsystemFinding extends MetricThresholdFindingBase {

	/** Constructor. */
	public MaximumBlocksInSubsystemFinding() {
		// Uses maximumBlocksInSubsystemThresholds-yellow and -red; with red 50, a value of 60
		// yields a red finding whose message reads "threshold of 50: 60".
		super(new MaximumBlocksInSubsystemMetric(), "maximumBlocksInSubsystemThresholds");
	}
}
