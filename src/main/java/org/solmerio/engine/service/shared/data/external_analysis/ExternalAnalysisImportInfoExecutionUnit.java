/*
 * Wraps one execution unit read from JSON under the key executionUnit, together with its uniform
 * path. It returns the unit as the import data and passes the same object into an
 * ExternalAnalysisResultExecutionUnit when createAnalysisResult is called.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;

/**
 * External analysis import info for an {@link ExecutionUnit} (aka raw coverage information from an execution agent)
 */
public class ExternalAnalysisImportInfoExecutionUnit extends ExternalAnalysisImportInfo<ExecutionUnit> {

	private static final long serialVersionUID = 1L;
	private static final String EXECUTION_UNIT_PROPERTY = "executionUnit";

	@JsonProperty(EXECUTION_UNIT_PROPERTY)
	private final ExecutionUnit executionUnit;

	/**
	 * Jackson calls this constructor with the uniformPath and executionUnit values of the JSON
	 * object; a missing executionUnit key leaves the field null.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoExecutionUnit(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(EXECUTION_UNIT_PROPERTY) ExecutionUnit executionUnit) {
		super(uniformPath);

		this.executionUnit = executionUnit;
	}

	@Override
	public ExecutionUnit getData() {
		return executionUnit;
	}

	@Override
	public ExternalAnalysisResultExecutionUnit createAnalysisResult() {
		return new ExternalAnalysisResultExecutionUnit(executionUnit);
	}

}
