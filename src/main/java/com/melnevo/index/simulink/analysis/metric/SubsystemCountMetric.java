/*
 * Counts blocks of type "SubSystem" in the model's depth-first block list, so each nested
 * subsystem adds one.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Counts the number of subsystems in a model.
 */
@ASimulinkMetricAnalysis(name = "Subsystems", description = "Counts the number of subsystems in a model.", internalName = "#subsystems", metricProperties = {}, qualityIndicator = "Structure")
public class SubsystemCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int subsystems = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// This exact type string is also what the maximum-blocks metric uses to recognise
			// subsystems. Keep the two in step so both metrics see the same set.
			if ("SubSystem".equals(block.getType())) {
				subsystems++;
			}
		}
		return (double) subsystems;
	}
}
