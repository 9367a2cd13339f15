/*
 * Flags a model whose LoopCountMetric value passes the yellow or red threshold, creating at most
 * one finding located at the model itself.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.LoopCountMetric;

/** Marks models with more loops than the thresholds allow. */
@SimulinkFindingAnalysis(name = "Many loops", description = "Marks models with more loops than the thresholds allow.", group = "Loops", qualityIndicator = "Structure")
public class LoopCountFinding extends MetricThresholdFindingBase {

	/** Constructor. */
	public LoopCountFinding() {
		// Reads loopThresholds-yellow and loopThresholds-red; with yellow 2 and red 5, a value of
		// 3 gives a yellow finding.
		super(new LoopCountMetric(), "loopThresholds");
	}
}
