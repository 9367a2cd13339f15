/*
 * Flags a model whose NestingDepthMetric value exceeds the yellow or red threshold, through
 * MetricThresholdFindingBase, creating one finding at the model.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.NestingDepthMetric;

/** Marks models nested deeper than the thresholds allow. */
@SimulinkFindingAnalysis(name = "Deep model nesting", description = "Marks models nested deeper than the thresholds allow.", group = "Model Nesting Depth", qualityIndicator = "Structure")
public class NestingDepthFinding extends MetricThresholdFindingBase {

	/** Constructor. */
	public NestingDepthFinding() {
		// initialize reads nestingDepthThresholds-yellow and nestingDepthThresholds-red as
		// doubles; an absent parameter throws SolmeRioException.
		super(new NestingDepthMetric(), "nestingDepthThresholds");
	}
}
