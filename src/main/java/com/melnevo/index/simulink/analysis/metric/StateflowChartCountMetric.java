/*
 * Reports how many charts the model's Stateflow machine holds, or 0 when the model has no machine.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/**
 * Counts the number of Stateflow charts in a model.
 */
@ASimulinkMetricAnalysis(name = "Stateflow Charts", description = "Counts the number of stateflow charts in a model.", internalName = "#stateflow-charts", metricProperties = {}, qualityIndicator = "Structure")
public class StateflowChartCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		StateflowMachine machine = model.getStateflowMachine();
		if (machine == null) {
			return 0d;
		}
		// The count comes straight from the machine's chart collection; no block walk happens. A
		// missing machine is handled above.
		return (double) machine.getCharts().size();
	}

}
