/*
 * Counts MATLAB function blocks by scanning the model's depth-first block list for blocks whose
 * type equals "MATLABFcn".
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Counts the number of MATLAB functions in a model.
 */
@ASimulinkMetricAnalysis(name = "MATLAB Functions", description = "Counts the number of MATLAB functions in a model.", internalName = "#matlab-functions", metricProperties = {}, qualityIndicator = "Structure")
public class MatlabFunctionCountMetric extends SimulinkMetricAnalysisBase {
	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int matlabFunctions = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// Comparing from the literal side keeps a null block type from throwing, and such a
			// block is simply skipped. A model with no matching blocks yields 0.0.
			if ("MATLABFcn".equals(block.getType())) {
				matlabFunctions++;
			}
		}
		return (double) matlabFunctions;
	}
}
