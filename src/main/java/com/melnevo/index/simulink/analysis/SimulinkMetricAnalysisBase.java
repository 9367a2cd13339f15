package com.melnevo.index.simulink.analysis;

import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Base class of the metrics computed for each Simulink model. Subclasses are described by an
 * {@link ASimulinkMetricAnalysis} annotation and need a public constructor without parameters.
 */
public abstract class SimulinkMetricAnalysisBase {

	/** Returns the value of the metric for the given model. */
	public abstract Double calculateMetricValue(SimulinkModel model);

}
