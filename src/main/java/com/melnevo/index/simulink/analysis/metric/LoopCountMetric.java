/*
 * Counts loop blocks by walking the model's depth-first block list and adding one for each block
 * whose type is in a fixed set of three iterator type names. The total comes back as a double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Counts the number of loops in a model.
 */
@ASimulinkMetricAnalysis(name = "Loops", description = "Calculates the number of loops in a model.", internalName = "#loops", metricProperties = {}, qualityIndicator = "Structure")
public class LoopCountMetric extends SimulinkMetricAnalysisBase {

	// Type names are matched exactly and are case-sensitive. A block whose type is null or any
	// other string is not counted.
	private final Set<String> LOOP_TYPES = CollectionUtils.asHashSet("ForIterator", "ForEach", "WhileIterator");

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int loops = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			// Nested loops each count once, so a ForIterator inside a ForEach adds 2.
			if (LOOP_TYPES.contains(block.getType())) {
				loops++;
			}
		}
		return (double) loops;
	}
}
