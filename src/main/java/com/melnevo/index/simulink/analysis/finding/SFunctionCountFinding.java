/*
 * Flags a model whose SFunctionCountMetric value goes beyond the configured thresholds; the base
 * class computes the value and creates at most one finding.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.SFunctionCountMetric;

/** Marks models with more S-functions than the thresholds allow. */
@SimulinkFindingAnalysis(name = "Many S-functions", description = "Marks models with more S-functions than the thresholds allow.", group = "S-Functions", qualityIndicator = "Structure")
public class SFunctionCountFinding extends MetricThresholdFindingBase {

	/** Constructor. */
	public SFunctionCountFinding() {
		// Needs sFunctionThresholds-yellow and sFunctionThresholds-red; whole numbers such as 4.0
		// appear in the message as 4.
		super(new SFunctionCountMetric(), "sFunctionThresholds");
	}
}
