/*
 * Reports the largest number of direct child blocks held by one container: either the model's top
 * level or any block of type "SubSystem". Children nested further down are not added to their
 * ancestors.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Counts the maximum number of blocks in subsystems for Simulink models.
 */
@ASimulinkMetricAnalysis(name = "Maximum Blocks in Subsystem", description = "Counts the maximum number of blocks in a subsystem for a model.", internalName = "#max-blocks-in-subsystem", metricProperties = {}, qualityIndicator = "Structure", aggregation = MetricDirectorySchemaEntry.EAggregation.MAX)
public class MaximumBlocksInSubsystemMetric extends SimulinkMetricAnalysisBase {
	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// Seeding the maximum with the top-level child count lets the top level compete with the
		// subsystems. It also gives a result when there are no subsystems. For example, 4
		// top-level blocks and subsystems with 3 and 7 children yield 7.0.
		int maxBlocksInSubsytem = model.getSubBlocks().size();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if ("SubSystem".equals(block.getType())) {
				maxBlocksInSubsytem = Math.max(maxBlocksInSubsytem, block.getSubBlocks().size());
			}
		}
		return (double) maxBlocksInSubsytem;
	}
}
