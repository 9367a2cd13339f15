package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.ASimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Counts the number of library links in a model. A library link is a link to a
 * block outside of the current model.
 */
@ASimulinkMetricAnalysis(name = "Library Links", description = "Calculates the number of library links in a model.", internalName = "#library-links", metricProperties = {}, qualityIndicator = "Structure")
public class LibraryLinkCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// Every block at any depth is checked, including those inside subsystems. A block counts
		// as a library link exactly when it carries referenced-block info, whatever its type.
		int libraryLinks = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (block.getReferencedBlockInfo() != null) {
				libraryLinks++;
			}
		}
		// A model without any library links yields 0, not null.
		return (double) libraryLinks;
	}

}
