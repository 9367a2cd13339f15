package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Counts the number of blocks in Simulink models.
 */
@ASimulinkMetricAnalysis(name = "Block Count", description = "Counts the number of blocks in a model.", internalName = "#blocks", metricProperties = { EMetricProperty.SIZE_METRIC,
		EMetricProperty.QUALITY_NEUTRAL }, qualityIndicator = "Structure")
public class BlockCountMetric extends SimulinkMetricAnalysisBase {
	// The result counts every block below the model; a model with no blocks yields 0. The model
	// itself appears in the depth-first list, which is why one is subtracted.
	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// The model itself is also a block, so we need to subtract 1.
		return SimulinkUtils.listBlocksDepthFirst(model).size() - 1.0d;
	}
}
