/*
 * Computes how deep the model's block tree goes by recursing over sub-blocks, with the model
 * itself counted as level 1.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Nesting depth metric for Simulink models.
 */
@ASimulinkMetricAnalysis(name = "Model Nesting Depth", description = "Calculates the nesting depth in a model.", internalName = "#nesting", metricProperties = {}, aggregation = MetricDirectorySchemaEntry.EAggregation.MAX, qualityIndicator = "Structure")
public class NestingDepthMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		return calculateNestingDepth(model);
	}

	// Returns 1 for a block with no sub-blocks and otherwise one more than its deepest child. For
	// example, a model holding a subsystem that holds a plain block gives 3.0. The recursion goes
	// as deep as the tree does.
	private Double calculateNestingDepth(SimulinkBlock block) {
		double maxChildNesting = 0;
		for (SimulinkBlock child : block.getSubBlocks()) {
			maxChildNesting = Math.max(maxChildNesting, calculateNestingDepth(child));
		}
		return maxChildNesting + 1;
	}
}
