/*
 * Reports the number of Stateflow states in a model by handing the model's Stateflow machine to a
 * utility that counts them.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Counts the number of states in Stateflow models.
 */
@ASimulinkMetricAnalysis(name = "State Count", description = "Counts the number of Stateflow states in a model.", internalName = "#states", metricProperties = { EMetricProperty.SIZE_METRIC,
		EMetricProperty.QUALITY_NEUTRAL }, qualityIndicator = "Structure")
public class StateCountMetric extends SimulinkMetricAnalysisBase {
	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		StateflowMachine machine = model.getStateflowMachine();
		// A model without a Stateflow machine has no states to count. Returning 0 here gives such
		// models a zero value instead of passing null on to the counting utility.
		if (machine == null) {
			return 0d;
		}

		return (double) SimulinkUtils.countStates(machine);
	}
}
