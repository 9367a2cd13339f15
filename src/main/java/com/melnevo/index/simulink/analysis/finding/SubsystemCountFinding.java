/*
 * Flags a model whose SubsystemCountMetric value exceeds the configured thresholds, with one
 * finding located at the model and its value attached.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.SubsystemCountMetric;

/** Marks models with more subsystems than the thresholds allow. */
@SimulinkFindingAnalysis(name = "Many subsystems", description = "Marks models with more subsystems than the thresholds allow.", group = "Subsystems", qualityIndicator = "Structure")
public class SubsystemCountFinding extends MetricThresholdFindingBase {

	/** Constructor. */
	public SubsystemCountFinding() {
		// Reads subsystemThresholds-yellow and subsystemThresholds-red; with yellow 20, a value of
		// 20.5 gives a yellow finding showing 20.5.
		super(new SubsystemCountMetric(), "subsystemThresholds");
	}
}
