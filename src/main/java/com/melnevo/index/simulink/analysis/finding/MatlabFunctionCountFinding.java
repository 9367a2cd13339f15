/*
 * Flags a model whose MatlabFunctionCountMetric value exceeds a threshold; the inherited
 * analyzeModel picks red over yellow and stores the value as the finding's "Value" property.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.MatlabFunctionCountMetric;

/** Marks models with more MATLAB functions than the thresholds allow. */
@SimulinkFindingAnalysis(name = "Many MATLAB functions", description = "Marks models with more MATLAB functions than the thresholds allow.", group = "MATLAB Functions", qualityIndicator = "Structure")
public class MatlabFunctionCountFinding extends MetricThresholdFindingBase {

	/** Constructor. */
	public MatlabFunctionCountFinding() {
		// Thresholds come from matlabFunctionThresholds-yellow and matlabFunctionThresholds-red; a
		// value equal to a threshold does not exceed it, so no finding.
		super(new MatlabFunctionCountMetric(), "matlabFunctionThresholds");
	}
}
