/*
 * Result of a Simulink code generation trace import. It holds the traces object that
 * ExternalAnalysisSimulinkCodeGenerationTraceInfo passes in createAnalysisResult and returns that
 * same reference from getData.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

public class ExternalAnalysisResultSimulinkCodeGeneration extends
		ExternalAnalysisResult<ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces> {

	/**
	 * ID for identifying the class across code versions during
	 * deserialization.
	 */
	private static final long serialVersionUID = 1L;

	private final ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces simulinkCodeGenerationTraces;

	/**
	 * The parameter is stored as given; a null argument makes getData return null.
	 */
	public ExternalAnalysisResultSimulinkCodeGeneration(ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces codeLocationToSimulinkLocations) {
		simulinkCodeGenerationTraces = codeLocationToSimulinkLocations;
	}

	@Override
	public ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces getData() {
		return simulinkCodeGenerationTraces;
	}
}
