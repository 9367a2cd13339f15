/*
 * Counts S-Function blocks in the model's depth-first block list, leaving out any whose direct
 * parent is a Stateflow block.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Counts the number of S-functions in a model.
 */
@ASimulinkMetricAnalysis(name = "S-Functions", description = "Counts the number of S-functions in a model.", internalName = "#s-functions", metricProperties = {}, qualityIndicator = "Structure")
public class SFunctionCountMetric extends SimulinkMetricAnalysisBase {
	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int sfunctions = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// Only the immediate parent is tested. An S-Function under an ordinary block that
			// itself sits inside a Stateflow block is still counted. The instanceof test is false
			// for a null parent, so blocks without a parent pass.
			if ("S-Function".equals(block.getType()) && !(block.getParent() instanceof StateflowBlock)) {
				sfunctions++;
			}
		}
		return (double) sfunctions;
	}
}
