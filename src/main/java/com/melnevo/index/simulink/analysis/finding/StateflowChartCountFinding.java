/*
 * Flags a model whose StateflowChartCountMetric value exceeds a threshold, adding one yellow or
 * red finding at the model under the group name "Many Stateflow charts".
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.StateflowChartCountMetric;

/** Marks models with more Stateflow charts than the thresholds allow. */
@SimulinkFindingAnalysis(name = "Many Stateflow charts", description = "Marks models with more Stateflow charts than the thresholds allow.", group = "Stateflow Charts", qualityIndicator = "Structure")
public class StateflowChartCountFinding extends MetricThresholdFindingBase {

	/** Constructor. */
	public StateflowChartCountFinding() {
		// The thresholds are stateflowChartsThresholds-yellow and stateflowChartsThresholds-red; a
		// value above both gives only the red finding.
		super(new StateflowChartCountMetric(), "stateflowChartsThresholds");
	}
}
