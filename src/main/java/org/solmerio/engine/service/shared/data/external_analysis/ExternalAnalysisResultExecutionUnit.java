package org.solmerio.engine.service.shared.data.external_analysis;

import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;

/**
 * Result of an external analysis for execution-related information from execution agents (aka raw coverage information
 * per uniform path in an agent)
 */
public class ExternalAnalysisResultExecutionUnit extends ExternalAnalysisResult<ExecutionUnit> {

	private static final long serialVersionUID = 1L;

	/**
	 * Unlike the other results, this field is not final, because setData can replace the unit
	 * after construction.
	 */
	private ExecutionUnit executionUnit;

	/** Constructor */
	public ExternalAnalysisResultExecutionUnit(ExecutionUnit executionUnit) {
		this.executionUnit = executionUnit;
	}

	@Override
	public ExecutionUnit getData() {
		return executionUnit;
	}

	/** Sets the data */
	public void setData(ExecutionUnit executionUnit) {
		this.executionUnit = executionUnit;
	}

}
